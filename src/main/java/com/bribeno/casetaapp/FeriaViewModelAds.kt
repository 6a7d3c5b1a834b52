/*
 * Loads the fair's advertising banners into the view model's _bannersActivos state, first from a
 * JSON file in the app cache directory and then from the Supabase "banners" table. cargarBanners
 * starts both loads as separate viewModelScope coroutines and waits on neither. A successful fetch
 * replaces the shown list and rewrites the cache file, so the cache holds the last good server
 * answer. Failures are only printed, leaving the current list as it was.
 */
package com.bribeno.casetaapp

import android.content.Context
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Instancia compartida — evita recrear Json en cada lectura o escritura de la caché
private val json = Json { ignoreUnknownKeys = true }

/**
 * Each call shuffles the list again, so the display order can change from one call to the next.
 */
fun FeriaViewModel.cargarBanners(context: Context) {
    // Instantáneamente, lee desde la caché local para tener algo que mostrar
    cargarBannersDeCache(context)

    viewModelScope.launch {
        try {
            val response = supabase.from("banners").select(columns = Columns.ALL) {
                filter {
                    // Only rows whose activo column is true are fetched, and an empty result still
                    // replaces both the shown list and the cache.
                    eq("activo", true)
                }
            }

            // Decodificar la respuesta como lista de banners
            val respuesta = response.decodeList<BannerModel>()

            withContext(Dispatchers.Main) {
                // The list is cached in server order, not shuffled, so each later load from the
                // cache gets its own random order.
                _bannersActivos.value = respuesta.shuffled()
                // Persistir en caché solo cuando OK
                guardarBannersEnCache(context, respuesta)
            }

        } catch (e: Exception) {
            println("❌ Error bajando banners de Supabase: ${e.message}")
        }
    }
}

// Ruta al archivo de caché — calculada en un solo lugar
private fun FeriaViewModel.bannersCacheFile(context: Context): File =
    File(context.cacheDir, "banners_cache.json")

    private fun FeriaViewModel.cargarBannersDeCache(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val file = bannersCacheFile(context)
            // With no cache file, as on a first run, the state is left untouched.
            if (!file.exists()) return@launch
            try {
                val content = file.readText()
                // ignoreUnknownKeys lets cached JSON that carries extra fields still decode.
                val bannersGuardados = json.decodeFromString<List<BannerModel>>(content)
                withContext(Dispatchers.Main) {
                    _bannersActivos.value = bannersGuardados.shuffled()
                }
            } catch (e: Exception) {
                println("ℹ️ Error leyendo caché de banners: ${e.message}")
            }
        }
    }

    private fun FeriaViewModel.guardarBannersEnCache(context: Context, banners: List<BannerModel>) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val jsonContent = json.encodeToString(banners)
                // writeText replaces the whole file, so the cache never mixes old and new banners.
                bannersCacheFile(context).writeText(jsonContent)
            } catch (e: Exception) {
                println("❌ Error guardando banners en caché: ${e.message}")
            }
        }
    }
