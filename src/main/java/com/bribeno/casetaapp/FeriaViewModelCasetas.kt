/*
 * Loads the fair's casetas, filters and ranks them for search, and keeps the user's favourites,
 * all as extensions on FeriaViewModel. fetchCasetas fills the casetas state from a local JSON file
 * or from the Supabase "casetas" table. It then calls precomputeSearchCache before aplicarFiltros,
 * because filtering reads the per-id index that the cache step builds. aplicarFiltros combines the
 * public-only switch, the chosen street and the search text into the filtered list. Favourites are
 * a set of caseta names held in state and saved to SharedPreferences; when a user is signed in,
 * they are also written to that user's "perfiles" row.
 */
package com.bribeno.casetaapp

import android.content.Context
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File
import java.text.Normalizer

// Alias de búsqueda por calle (clave: nombre de la calle en minúsculas)
val calleAliases: Map<String, List<String>> = mapOf(
    "juan belmonte" to listOf("jb", "belmonte"),
    "joselito el gallo" to listOf("jg", "joselito", "gallo"),
    "gitanillo de triana" to listOf("gitanillo", "triana", "gt"),
    "ricardo torres bombita" to listOf("bombita", "ricardo torres", "rt"),
    "antonio bienvenida" to listOf("ab", "bienvenida"),
    "ignacio sanchez mejias" to listOf("ism", "sanchez mejias", "mejias"),
    "pepe hillo" to listOf("ph", "hillo"),
    "curro romero" to listOf("cr", "curro"),
    "pascual marquez" to listOf("pm", "marquez"),
    "manolo vazquez" to listOf("mv", "vazquez"),
    "pepe luis vazquez" to listOf("plv", "pepe luis", "luis vazquez"),
    "rafael gomez ortega" to listOf("rgo", "gomez ortega"),
    "costillares" to listOf("costillares"),
    "espartero" to listOf("espartero"),
    "chicuelo" to listOf("chicuelo")
)

/**
 * Strips accents by decomposing to NFD and removing combining marks, lowercases, turns brackets,
 * dots, dashes, underscores and commas into spaces, then collapses and trims spaces; for example
 * "Pepe-Hillo (Ñ)" becomes "pepe hillo n".
 */
fun String.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFD)
    .replace("\\p{Mn}+".toRegex(), "")
    .lowercase()
    .replace("(", " ")
    .replace(")", " ")
    .replace(".", " ")
    .replace("-", " ")
    .replace("_", " ")
    .replace(",", " ")
    .replace("\\s+".toRegex(), " ")
    .trim()

private fun getCasetasCacheFile(context: Context) = File(context.cacheDir, "casetas_cache.json")

fun FeriaViewModel.precomputeSearchCache(casetasList: List<Caseta>) {
    // The index is rebuilt from scratch, so entries for casetas no longer in the list don't
    // linger.
    casetasSearchCache.clear()
    casetasList.forEach { caseta ->
        val nombreNorm = caseta.nombre.normalize()
        val calleNorm = caseta.calle.normalize()
        val numStr = caseta.numero.toString()
        // Aliases are looked up by the normalized street name, so accents and brackets don't matter.
        val aliases = calleAliases[calleNorm] ?: emptyList()

        // Joins street and number without spaces so typed forms like "pepehillo12" or "ph12"
        // match; for street "Pepe Hillo" and number 12 this yields "pepehillo12 ph12 hillo12 ".
        var acronimoCombinado = calleNorm.replace(" ", "") + numStr + " "
        aliases.forEach { alias -> acronimoCombinado += alias.normalize().replace(" ", "") + numStr + " " }

        // Name, street, spaceless street, aliases, combined forms and number all go into one
        // string; search tests each word as a substring, so "12" also hits "120".
        val totalIndex = "$nombreNorm $calleNorm ${calleNorm.replace(" ", "")} ${aliases.joinToString(" ")} $acronimoCombinado $numStr"
        casetasSearchCache[caseta.id] = totalIndex.lowercase()
    }
}

fun FeriaViewModel.fetchCasetas(context: Context, ignorarCache: Boolean = false) {
    viewModelScope.launch {
        val archivoCache = getCasetasCacheFile(context)

        // 1. CARGA RÁPIDA DESDE CACHÉ
        if (!ignorarCache && archivoCache.exists()) {
            try {
                val jsonCache = withContext(Dispatchers.IO) { archivoCache.readText() }
                val casetasCache = Json.decodeFromString<List<Caseta>>(jsonCache)

                // An empty cached list falls through to the download, as does any read or parse
                // error.
                if (casetasCache.isNotEmpty()) {
                    _casetas.value = casetasCache
                    precomputeSearchCache(casetasCache)
                    aplicarFiltros()
                    _isLoading.value = false // <--- APAGA EL LOADING
                    return@launch
                }
            } catch (e: Exception) {
                println("ℹ️ No se pudo cargar la caché de casetas local: ${e.message}")
            }
        }

        // 2. DESCARGA DESDE SUPABASE SI NO HABÍA CACHÉ
        _isLoading.value = true
        try {
            val result = SupabaseManager.client.from("casetas").select().decodeList<Caseta>()
            // A street's position in Constants.calles sets its order; streets not listed get 999
            // and go last, and within a street casetas sort by number. The cache file is written
            // from this sorted list, so later cache loads keep the same order.
            val calleOrden = Constants.calles.mapIndexed { index, calle -> calle to index }.toMap()

            val casetasOrdenadas = result.sortedWith(
                compareBy<Caseta> { calleOrden[it.calle] ?: 999 }.thenBy { it.numero }
            )

            _casetas.value = casetasOrdenadas
            precomputeSearchCache(casetasOrdenadas)
            aplicarFiltros()

            // 3. GUARDAR DE FORMA SILENCIOSA EN BACKGROUND PARA EL FUTURO
            withContext(Dispatchers.IO) {
                try { archivoCache.writeText(Json.encodeToString(casetasOrdenadas)) }
                catch (e: Exception) { println("❌ Error guardando caché: ${e.message}") }
            }

        } catch (e: Exception) {
            println("❌ Error cargando casetas desde Supabase: ${e.message}")
        } finally {
            // Runs on success and on failure, so a failed download still clears the loading flag.
            _isLoading.value = false // <--- APAGA EL LOADING
        }
    }
}

fun FeriaViewModel.aplicarFiltros() {
    var listaFiltrada = casetas.value

    if (mostrarSoloPublicas.value) { listaFiltrada = listaFiltrada.filter { it.publica } }

    val query = searchText.value.trim()
    val calle = selectedCalle.value

    // "Todas las calles" means no street filter; otherwise both sides are normalized so accents
    // and case don't block a match.
    if (calle != "Todas las calles") {
        val calleNorm = calle.normalize()
        listaFiltrada = listaFiltrada.filter { it.calle.normalize() == calleNorm }
    }

    if (query.isNotEmpty()) {
        val queryLower = query.lowercase()
        val queryNorm = queryLower.normalize()

        // Every word of the query must appear in the caseta's index, in any order.
        val palabras = queryNorm.split(" ").filter { it.isNotEmpty() }

        listaFiltrada = listaFiltrada.filter { caseta ->
            if (queryNorm.isEmpty()) return@filter true
            // Casetas without an index entry are dropped, which is why precomputeSearchCache must
            // run before this.
            val indiceBusqueda = casetasSearchCache[caseta.id] ?: return@filter false
            palabras.all { palabra -> indiceBusqueda.contains(palabra) }
        }

        // false sorts before true, so casetas whose "street number" text starts with the query
        // come first, then by name; typing "pepe hillo 1" lifts "Pepe Hillo 12" above other
        // matches.
        listaFiltrada = listaFiltrada.sortedWith(
            compareBy(
                { "${it.calle} ${it.numero}".lowercase().startsWith(queryLower).not() },
                { it.nombre }
            )
        )
    }
    _filteredCasetas.value = listaFiltrada
}

fun FeriaViewModel.toggleFavorito(context: Context, caseta: Caseta) {
    // A new set is built and assigned so the state holder sees a changed value; favourites are
    // keyed by caseta name.
    val nuevosFavoritos = misFavoritos.value.toMutableSet()
    if (nuevosFavoritos.contains(caseta.nombre)) nuevosFavoritos.remove(caseta.nombre) else nuevosFavoritos.add(caseta.nombre)
    _misFavoritos.value = nuevosFavoritos

    val sharedPref = context.getSharedPreferences("FeriaPrefs", Context.MODE_PRIVATE)
    sharedPref.edit().putStringSet("misFavoritosLocales", nuevosFavoritos).apply()

    // The local save above happens in every case; the remote update runs only for a signed-in
    // user, and its failure is only logged.
    val userId = currentUser.value?.id ?: return
    viewModelScope.launch {
        try {
            SupabaseManager.client.from("perfiles").update(PerfilFavoritos(nuevosFavoritos.toList())) {
                filter { eq("id", userId) }
            }
        } catch (e: Exception) {
            println("❌ Error subiendo favoritos: ${e.message}")
        }
    }
}

fun FeriaViewModel.cargarFavoritosLocales(context: Context) {
    val sharedPref = context.getSharedPreferences("FeriaPrefs", Context.MODE_PRIVATE)
    // Replaces the current favourites rather than merging; with nothing stored the set is empty.
    val favoritosGuardados = sharedPref.getStringSet("misFavoritosLocales", emptySet()) ?: emptySet()
    _misFavoritos.value = favoritosGuardados
}
