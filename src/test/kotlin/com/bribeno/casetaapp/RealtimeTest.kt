/*
 * Checks that changes made on the server reach the signed-in app over its realtime channel while
 * it is in the foreground. conectado cycles pause and resume and waits for the channel to report
 * SUBSCRIBED; each test calls it after anaConBeto and before making any change. cambiarBeto edits
 * Beto's row in SupabaseStub, and betoEscribe posts to the broadcast endpoint as another device
 * would. Profile updates, check-in inserts, new friendships and chat messages then surface as
 * compadre state, banners or chat entries.
 */
package com.bribeno.casetaapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import io.github.jan.supabase.realtime.RealtimeChannel
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import stubs.SupabaseStub

class RealtimeTest : ConCompadresTest() {
    private fun conectado() {
        primerPlano()
        esperar { vm.realtimeChannel?.status?.value == RealtimeChannel.Status.SUBSCRIBED }
        compose.waitForIdle()
    }

    private fun cambiarBeto(vararg cambios: Pair<String, Any>) = SupabaseStub.update("perfiles", beto, buildJsonObject {
        // Booleans and numbers keep their JSON type and anything else becomes a string, so lat
        // 37.3710 stays a number and compares equal as a Double.
        cambios.forEach { (k, v) -> if (v is Boolean) put(k, v) else if (v is Number) put(k, v) else put(k, v.toString()) }
    })

    /** Beto writes in the chat from his own device (the server's broadcast endpoint). */
    private fun betoEscribe(texto: String) {
        val c = URL(System.getProperty("supabase.url") + "/realtime/v1/api/broadcast").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        // The message goes to topic feria_presencia with event nuevo_mensaje. A 202 response means
        // the broadcast was accepted.
        c.outputStream.use { it.write("""{"messages":[{"topic":"feria_presencia","event":"nuevo_mensaje","payload":{"remitente":"Beto","texto":"$texto"}}]}""".toByteArray()) }
        assertEquals(202, c.responseCode)
    }

    @Test
    fun losCambiosDelCompadreLleganEnPrimerPlano() {
        anaConBeto()
        conectado()
        cambiarBeto("lat" to 37.3710, "lon" to -5.9975)
        esperar { compadre(beto).lat == 37.3710 }
        cambiarBeto("estado" to "En: Los Cabales")
        esperar { vm.avisoFichajeTexto.value == "📍 ¡Beto acaba de llegar a Los Cabales!" }
        compose.onNodeWithText("📍 ¡Beto acaba de llegar a Los Cabales!").assertExists()

        cambiarBeto("mi_grupito" to true, "mi_caseta" to "Los Cabales")
        esperar { vm.avisoGrupitoTexto.value == "Beto ha activado el Modo Grupito en Los Cabales 🍻" }
        // Clearing the banner by hand lets the later check see whether a second one appears.
        vm.avisoGrupitoTexto.value = null
        cambiarBeto("mi_grupito" to false)
        esperar { !compadre(beto).modoGrupito }
        // Switching back on within ten minutes raises no new banner, which is the per-compadre
        // limit ReglasMapaTest checks.
        cambiarBeto("mi_grupito" to true)
        esperar { compadre(beto).modoGrupito }
        assertNull(vm.avisoGrupitoTexto.value)

        SupabaseStub.insert("checkins", buildJsonObject { put("usuario_id", beto); put("caseta_nombre", "El Rebujito") })
        esperar { vm.avisoFichajeTexto.value == "📍 ¡Beto acaba de llegar a El Rebujito!" && vm.compadresCheckIns.value.any { it.caseta_nombre == "El Rebujito" } }

        val carla = idDe("carla@example.com")
        perfil(carla, "Carla", "🌹")
        amigos(ana, carla)
        // Each check advances the main looper 100 ms, so delayed work can run before the test
        // looks for Carla.
        esperar { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); vm.misCompadres.value.any { it.id == carla } }
        // Moving down to STARTED pauses the activity, and after that the channel is gone.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertNull(vm.realtimeChannel)
    }

    @Test
    fun elChatEnviaRecibeBorraYAvisaConLaHojaCerrada() {
        anaConBeto()
        conectado()
        compose.onNodeWithText("Mapa").performClick()
        compose.onNodeWithContentDescription("Actualizar Radar").performClick()
        compose.onNodeWithText("💬 Abrir chat del grupito").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("¿Dónde estáis?")
        compose.onNodeWithContentDescription("Enviar").performClick()
        compose.onNodeWithText("¿Dónde estáis?").assertExists()
        betoEscribe("En Los Cabales")
        // The two messages are Ana's own and Beto's broadcast.
        esperar { vm.chatEfimeroManager.mensajes.value.size == 2 }
        compose.onNodeWithText("En Los Cabales").assertExists()
        compose.onNodeWithContentDescription("Borrar chat").performClick()
        compose.onNodeWithText("¿Dónde estáis?").assertDoesNotExist()

        // With the chat sheet closed, an incoming message shows as the arrival banner instead.
        compose.runOnUiThread { vm.mostrandoChat.value = false }
        betoEscribe("Os espero")
        esperar { vm.avisoFichajeTexto.value == "💬 Beto: Os espero" }
        // Only the new message remains, because Borrar chat emptied the list.
        assertEquals(listOf("Os espero"), vm.chatEfimeroManager.mensajes.value.map { it.texto })
    }
}
