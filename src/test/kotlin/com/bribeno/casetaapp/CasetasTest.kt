package com.bribeno.casetaapp

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CasetasTest : ConCompadresTest() {
    private fun nombres() = vm.filteredCasetas.value.map { it.nombre }

    @Test
    fun laListaSeOrdenaLimpiaBuscaFiltraYComparte() {
        esperar { vm.filteredCasetas.value.size == 20 && vm.bannersActivos.value.isNotEmpty() }
        val orden = vm.casetas.value.map { Constants.calles.indexOf(it.calle) * 1000 + it.numero }
        assertEquals(orden.sorted(), orden)
        assertEquals("Los Compadres", nombres().first())
        assertTrue(nombres().containsAll(listOf("La Pañoleta", "Los Amigos & Cía")))
        esperar { File(compose.activity.cacheDir, "casetas_cache.json").exists() }
        assertEquals(setOf("b1", "b2", "b3"), vm.bannersActivos.value.map { it.id }.toSet())
        compose.onNodeWithText(vm.bannersActivos.value[0].titulo!!).assertExists()

        compose.onNodeWithText("Buscar caseta...").performTextInput("ph12")
        esperar { nombres() == listOf("La Pañoleta") }
        compose.onNodeWithText("Los Cabales").assertDoesNotExist()
        compose.onNodeWithContentDescription("Compartir").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("La Pañoleta"))

        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        compose.onNodeWithText("No hemos encontrado esa caseta.", substring = true).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        compose.onNodeWithText("✨ LIBRES").performClick()
        esperar { nombres().size == 3 && vm.filteredCasetas.value.all { it.publica } }
        compose.onNodeWithText("✨ SÓLO LIBRES").performClick()
        compose.onNodeWithText("Costillares").performScrollTo().performClick()
        esperar { nombres() == listOf("Los Volantes", "Casino de la Feria") }
    }

    @Test
    fun elCorazonGuardaLaFavoritaYFavoritosLaMuestra() {
        perfil(ana, "Ana", "💃")
        iniciarSesion()
        esperar { vm.esMayorEdad.value && vm.filteredCasetas.value.isNotEmpty() }
        compose.onAllNodesWithContentDescription("Favorito")[0].performClick()
        esperar { filas("perfiles", "id", ana).single()["casetas_favoritas"]?.jsonArray?.map { it.jsonPrimitive.content } == listOf("Los Compadres") }
        assertEquals(setOf("Los Compadres"), compose.activity.getSharedPreferences("FeriaPrefs", 0).getStringSet("misFavoritosLocales", null))

        compose.onNodeWithText("Favoritos").performClick()
        compose.onNodeWithText("Los Compadres").assertExists()
        compose.onNodeWithText("La Manzanilla").assertDoesNotExist()
        compose.onNodeWithContentDescription("Favorito").performClick()
        compose.onNodeWithText("Aún no tienes casetas favoritas", substring = true).assertExists()
        assertTrue(vm.misFavoritos.value.isEmpty())
    }
}
