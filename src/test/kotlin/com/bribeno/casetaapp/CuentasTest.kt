/*
 * Tests the shared bill (rondas) kept by CuentasManager. One test plays a whole round through the
 * UI, with Ana and Beto signing in and out in turn on the same app. The others call pagarRonda,
 * the realtime listener and the balance calculation directly. The helpers hasta and ver poll while
 * draining the main looper, where the manager's work is posted. Amounts are checked both in the
 * stub's rondas and ronda_participantes rows and in the texts on screen.
 */
package com.bribeno.casetaapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onFirst
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import stubs.SupabaseStub

class CuentasTest : ConCompadresTest() {
    // CuentasManager trabaja en Dispatchers.Main: se vacía el looper mientras se espera.
    private fun hasta(c: () -> Boolean) = esperar { ShadowLooper.idleMainLooper(); c() }
    /**
     * Builds an amount the way the screen shows it, two decimals and a euro sign: 10.0 gives
     * "10.00 €" or "10,00 €" depending on the default locale.
     */
    private fun eur(x: Double) = "%.2f €".format(x)

    private fun entrar(email: String, nombre: String) {
        // Signing out first, and waiting until no user is left, keeps the next login from
        // overlapping the previous session.
        if (vm.isAuthenticated.value) {
            compose.runOnUiThread { vm.signOut() }
            esperar { vm.currentUser.value == null }
        }
        iniciarSesion(email, nombre)
        // Waits for the age check and for the compadres list, since the round form needs compadres
        // to pick from.
        esperar { vm.esMayorEdad.value && vm.misCompadres.value.isNotEmpty() }
    }

    /**
     * Scrolls the first scrollable node to the text. While the text isn't there yet the scroll
     * throws; runCatching turns that into false, and hasta tries again.
     */
    private fun ver(texto: String) = hasta { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(texto)) }.isSuccess }

    @Test
    fun unaRondaConUnCompadreYUnInvitadoLaVenLosDosYSeBorra() {
        perfil(ana, "Ana", "💃"); perfil(beto, "Beto", "🕺")
        amigos(ana, beto)
        entrar("ana@example.com", "Ana")
        compose.onNodeWithText("Cuentas").performClick()
        compose.onNodeWithText("Rebujito").performClick()
        compose.onNodeWithText("O añade algo manual...").performTextInput("Pescaito")
        compose.onNodeWithText("Total").performTextInput("30")
        // Beto is picked as a participant, and the guest button adds one invitado.
        compose.onNodeWithText("🕺 Beto").performClick()
        compose.onNodeWithContentDescription("Añadir invitado").performClick()
        compose.onNodeWithText("Apuntar Ronda").performClick()
        ver("✅ ¡Ronda apuntada!")
        // Runs the looper tasks due within the next two seconds before the totals are checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // 30 € entre Ana, Beto y un invitado: 10 € cada uno; Ana paga también el del invitado.
        hasta { vm.cuentasManager.totalConsumido.value == 20.0 }
        ver("🕺 Beto te debe ${eur(10.0)}")
        ver("Rebujito, Pescaito"); ver("Pagó: Tú")

        entrar("beto@example.com", "Beto")
        // Beto sees the same round from his side, with only his 10 € share counted.
        hasta { vm.cuentasManager.totalConsumido.value == 10.0 }
        ver("💃 Le debes ${eur(10.0)} a Ana")
        ver("Rebujito, Pescaito"); ver("Pagó: Ana")
        // Beto did not create the round, so he gets no delete button.
        compose.onNodeWithContentDescription("Borrar Ronda").assertDoesNotExist()

        entrar("ana@example.com", "Ana")
        ver("Pagó: Tú")
        compose.onNodeWithContentDescription("Borrar Ronda").performClick()
        // Deleting removes the round and, as checked next, all of its participant rows.
        hasta { SupabaseStub.rows("rondas").isEmpty() && vm.cuentasManager.historialRondas.value.isEmpty() }
        assertEquals(0, SupabaseStub.rows("ronda_participantes").size)
        ver("No hay movimientos")
        assertEquals(0, compose.onAllNodesWithText("🕺 Beto te debe", substring = true).fetchSemanticsNodes().size)
        // Una ronda que apunta Beto desde su móvil llega en vivo (realtime) a la pestaña de Ana: la ronda
        // primero y sus participantes después, como los escribe pagarRonda.
        SupabaseStub.insert("rondas", buildJsonObject { put("id", "r2"); put("creador_id", beto); put("concepto", "Churros"); put("caseta", "X"); put("total", 6.0) })
        repeat(20) { Thread.sleep(50); ShadowLooper.idleMainLooper() } // la recarga que provoca la ronda ya ha pasado
        // Beto paid 6 € and each of them owes 3 €, so Ana ends up owing Beto 3 €.
        for ((u, pago) in listOf(beto to 6.0, ana to 0.0)) SupabaseStub.insert("ronda_participantes", buildJsonObject {
            put("ronda_id", "r2"); put("usuario_id", u); put("ha_pagado", pago); put("tiene_que_pagar", 3.0) })
        ver("🕺 Le debes ${eur(3.0)} a Beto"); ver("Pagó: Beto")
    }

    @Test
    fun pagarRondaReparteEntreTodosYLosInvitadosCorrenDeMiCuenta() {
        val m = CuentasManager()
        // A zero total has to return without leaving the loading flag on, and it writes no round:
        // the count of 1 below includes only Tapas.
        compose.runOnUiThread { m.pagarRonda(ana, "Nada", "X", 0.0, listOf(beto), 0) }
        assertFalse(m.isLoading.value)
        // Yo ya en la lista cuento una vez: 10 € / (Ana + Beto + 2 invitados) = 2,50 €.
        compose.runOnUiThread { m.pagarRonda(ana, "Tapas", "X", 10.0, listOf(beto, ana), 2) }
        hasta { SupabaseStub.rows("ronda_participantes").size == 2 }
        assertEquals(1, SupabaseStub.rows("rondas").size)
        val p = SupabaseStub.rows("ronda_participantes").associate { it["usuario_id"]!!.jsonPrimitive.content to it }
        fun v(u: String, c: String) = p.getValue(u)[c]!!.jsonPrimitive.double
        // Ana paid the 10 € and owes 7.50 €, her own 2.50 plus 2.50 for each of the two guests;
        // Beto owes only his 2.50.
        assertEquals(10.0, v(ana, "ha_pagado"), 1e-9); assertEquals(7.5, v(ana, "tiene_que_pagar"), 1e-9)
        assertEquals(0.0, v(beto, "ha_pagado"), 1e-9); assertEquals(2.5, v(beto, "tiene_que_pagar"), 1e-9)
        // Si los participantes no se pueden guardar, la ronda se retira y se avisa.
        SupabaseStub.caidas += "ronda_participantes"
        compose.runOnUiThread { m.pagarRonda(ana, "Churros", "X", 6.0, listOf(beto), 0) }
        hasta { m.mensajeError.value == "❌ No se pudo apuntar la ronda" && !m.isLoading.value }
        // The round count stays at 1 after the participants fail.
        assertEquals(1, SupabaseStub.rows("rondas").size)
    }

    @Test
    fun alLimpiarseElViewModelElBoteDejaDeEscuchar() {
        // Only channels whose name contains rondas_updates count; comparing with the set taken
        // before singles out the one this listener adds.
        val canales = { SupabaseManager.client.realtime.subscriptions.keys.filter { "rondas_updates" in it }.toSet() }
        val antes = canales()
        val store = ViewModelStore()
        // A private ViewModelStore lets the test clear just this view model and so trigger its
        // onCleared.
        val f = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[FeriaViewModel::class.java]
        compose.runOnUiThread { f.cuentasManager.escucharCambiosEnCuentas(ana) }
        val nuevo = canales() - antes
        assertEquals(1, nuevo.size)
        compose.runOnUiThread { store.clear() }
        hasta { canales().none { it in nuevo } }
        // Clearing has to both drop the channel and cancel the manager's scope.
        assertFalse(f.cuentasManager.scope.isActive)
    }

    @Test
    fun losBalancesDanSignoPorQuienPagoYOlvidanLosCentimos() {
        val m = CuentasManager()
        fun p(u: String, debe: Double) = RondaParticipanteHistorial(usuario_id = u, tiene_que_pagar = debe)
        fun c(id: String) = Compadre(id, id, 0.0, 0.0, null, "", "", "#000000", false, "🙂")
        // Ana's balances, traced: round 1 was Ana's, so Beto owes her 10 and Cris 0.004. Round 2
        // was Beto's, so Ana owes him 4, which leaves Beto at +6. Round 3 was Eva's, so Eva is at
        // -3. Round 4's creator is not among the compadres and is left out. Cris's 0.004 is under
        // a cent and is dropped. Each creator's own share adds nothing.
        m._historialRondas.value = listOf(
            RondaHistorial("1", "a", 30.0, creador_id = ana, ronda_participantes = listOf(p(ana, 20.0), p(beto, 10.0), p("cris", 0.004))),
            RondaHistorial("2", "b", 8.0, creador_id = beto, ronda_participantes = listOf(p(beto, 4.0), p(ana, 4.0))),
            RondaHistorial("3", "c", 3.0, creador_id = "eva", ronda_participantes = listOf(p(ana, 3.0))),
            RondaHistorial("4", "d", 5.0, creador_id = "otro", ronda_participantes = listOf(p(ana, 5.0))))
        val b = m.obtenerBalancesDetallados(ana, listOf(c(beto), c("cris"), c("eva")))
        // A positive amount means the compadre owes Ana, and a negative one means she owes them.
        assertEquals(listOf(beto to 6.0, "eva" to -3.0), b.map { it.id to it.monto })
    }
}
