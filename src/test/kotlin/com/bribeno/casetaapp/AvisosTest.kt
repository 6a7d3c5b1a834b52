package com.bribeno.casetaapp

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.SupabaseStub

/** Jobs 18 (lock screens of configuracion_app) and 20 (temporary messages and banners). */
class AvisosTest : AppTest() {
    private fun configurar(cambios: kotlinx.serialization.json.JsonObject) {
        SupabaseStub.update("configuracion_app", "1", cambios)
        compose.runOnUiThread { vm.cargarConfiguracion() }
    }

    private fun pasar(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(1000)
    }

    @Test
    fun mantenimientoBloqueaConSuMensaje() {
        configurar(buildJsonObject { put("mantenimiento", true); put("mensaje_mantenimiento", "Volvemos en un rato") })
        esperar { vm.appEnMantenimiento.value }
        compose.onNodeWithText("¡UN MOMENTO, COMPADRE! 💃").assertExists()
        compose.onNodeWithText("Volvemos en un rato").assertExists()
    }

    @Test
    fun versionDistintaForzadaPideDescargar() {
        configurar(buildJsonObject { put("version_app", "6.0"); put("force_update", true) })
        esperar { vm.requerirActualizacion.value }
        compose.onNodeWithText("DESCARGAR APK").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun sinForzarOConLaMismaVersionNoSeBloquea() {
        configurar(buildJsonObject { put("version_app", "6.0"); put("limite_compadres", 3) })
        esperar { vm.limiteCompadres.value == 3 }
        configurar(buildJsonObject { put("version_app", vm.VERSION_LOCAL); put("force_update", true); put("limite_compadres", 4) })
        esperar { vm.limiteCompadres.value == 4 }
        assertFalse(vm.requerirActualizacion.value)
        assertFalse(vm.appEnMantenimiento.value)
    }

    @Test
    fun elMensajeTemporalSeVeEnCualquierPestanaYSeVaALosTresSegundos() {
        compose.runOnUiThread { vm.mostrarMensajeTemporal("Primero"); vm.selectedTab.value = 2 }
        compose.onNodeWithText("Primero").assertExists()
        pasar(2000)
        compose.runOnUiThread { vm.mostrarMensajeTemporal("Segundo") }
        pasar(1500)
        // The first message's timer must not clear the newer one.
        compose.onNodeWithText("Segundo").assertExists()
        pasar(2000)
        compose.onNodeWithText("Segundo").assertDoesNotExist()
    }

    @Test
    fun avisosDeGrupitoYDeFichaje() {
        compose.runOnUiThread { vm.lanzarAvisoGrupito("Luis", "La Manzanilla", "u1"); vm.lanzarAvisoFichaje("Pepa", "Er Salero") }
        compose.onNodeWithText("Luis ha activado el Modo Grupito en La Manzanilla 🍻").assertExists()
        compose.onNodeWithText("📍 ¡Pepa acaba de llegar a Er Salero!").assertExists()
        compose.onNodeWithContentDescription("Cerrar aviso").performClick()
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("Luis ha activado el Modo Grupito en La Manzanilla 🍻").assertDoesNotExist()
        pasar(5000)
        compose.onNodeWithText("📍 ¡Pepa acaba de llegar a Er Salero!").assertDoesNotExist()
    }
}
