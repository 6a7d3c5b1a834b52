/*
 * Opens screens from the profile tab with Compose UI tests and checks that each one shows its
 * content and then closes. Closing is confirmed through view-model flags such as
 * mostrandoSevillanas, mostrandoJuego and mostrandoFAQ, or by the title disappearing. The @Before
 * step opens the profile tab, so each test starts there and reaches its entry through tocar.
 */
package com.bribeno.casetaapp

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.filterToOne
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Screens opened from the profile, signed in or not. */
class PantallasTest : AppTest() {
    @Before
    fun abrirPerfil() { compose.onNodeWithText("Perfil").performClick() }

    @Test
    fun elCancioneroMuestraLaLetraYSeCierra() {
        tocar("🎶 Cancionero")
        // Songs load asynchronously, so the first title is read only once the list is filled.
        esperar { vm.sevillanas.value.isNotEmpty() }
        compose.onNodeWithText(vm.sevillanas.value.first().titulo).performClick()
        compose.onNodeWithText("PRIMERA").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.onNodeWithText("CANCIONERO").assertExists()
        compose.onNodeWithText("Cerrar").performClick()
        esperar { !vm.mostrandoSevillanas.value }
    }

    @Test
    fun feriaRunTerminaYGuardaElRecord() {
        tocar("🏃 Feria Run")
        compose.onNodeWithText("¡SALTA Y OLÉ!").performClick()
        // Without jumps the first obstacle ends the game; its loop runs on the looper's clock.
        repeat(30) { if (compose.onAllNodesWithText("REINTENTAR").fetchSemanticsNodes().isEmpty()) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
        compose.onNodeWithText("¡NUEVO RÉCORD! 🎊").assertExists()
        // The record saved under feria_record in FeriaPrefs must exceed the default of 0.
        assertTrue(compose.activity.getSharedPreferences("FeriaPrefs", Context.MODE_PRIVATE).getInt("feria_record", 0) > 0)
        compose.onNodeWithText("Volver al Real").performClick()
        esperar { !vm.mostrandoJuego.value }
    }

    @Test
    fun preguntasFrecuentesYPrivacidadSeAbrenYSeCierran() {
        tocar("❓ Preguntas frecuentes")
        // The FAQ close control has no text. It is found as the one clickable child of the title's
        // grandparent, and filterToOne fails if there are none or several.
        compose.onNodeWithText("Preguntas Frecuentes").onParent().onParent().onChildren().filterToOne(hasClickAction()).performClick()
        esperar { !vm.mostrandoFAQ.value }
        tocar("🔒 Privacidad")
        compose.onNodeWithText("Privacidad y Términos").assertExists()
        compose.onNodeWithText("Cerrar").performClick()
        compose.onNodeWithText("Privacidad y Términos").assertDoesNotExist()
    }
}
