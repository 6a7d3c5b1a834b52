/*
 * Records shared drinking rounds in Supabase for one user and publishes that user's history and
 * running totals as StateFlows for the UI. pagarRonda writes a round and then its participant
 * rows. cargarResumen reads the user's participations and those rounds back to rebuild the history
 * and both totals. obtenerBalancesDetallados works only from the history last loaded, with no
 * query of its own. escucharCambiosEnCuentas opens one realtime channel whose events call
 * cargarResumen, and dejarDeEscuchar or close tears it down; every coroutine here runs on a single
 * Main-dispatcher scope that close cancels.
 */
package com.bribeno.casetaapp

import androidx.lifecycle.ViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class CuentasManager : ViewModel(), AutoCloseable {
    internal val supabase: SupabaseClient = SupabaseManager.client
    /**
     * Each state flow below is written from coroutines on this scope, and close cancels it,
     * stopping pending loads, payments and deletes.
     */
    internal val scope = CoroutineScope(Dispatchers.Main)
    
    /**
     * Non-null means a listener is active; escucharCambiosEnCuentas uses it to refuse a second
     * channel.
     */
    private var realtimeChannel: RealtimeChannel? = null
    private var escucha: Job? = null

    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _totalPuestoPorMi = MutableStateFlow(0.0)
    val totalPuestoPorMi: StateFlow<Double> = _totalPuestoPorMi.asStateFlow()

    internal val _totalConsumido = MutableStateFlow(0.0)
    val totalConsumido: StateFlow<Double> = _totalConsumido.asStateFlow()

    /**
     * Computed on each read rather than held in a flow, so it changes whenever either total
     * changes; for example, puesto 60.0 and consumido 45.0 give 15.0.
     */
    val balance: Double get() = _totalPuestoPorMi.value - _totalConsumido.value

    internal val _historialRondas = MutableStateFlow<List<RondaHistorial>>(emptyList())
    val historialRondas: StateFlow<List<RondaHistorial>> = _historialRondas.asStateFlow()

    internal val _mensajeExito = MutableStateFlow("")
    val mensajeExito: StateFlow<String> = _mensajeExito.asStateFlow()

    internal val _mensajeError = MutableStateFlow("")
    val mensajeError: StateFlow<String> = _mensajeError.asStateFlow()

    fun escucharCambiosEnCuentas(miId: String) {
        // A later call with a different miId is ignored until dejarDeEscuchar clears the channel.
        if (realtimeChannel != null) return

        // The random suffix gives each listener its own channel topic.
        val channelId = "rondas_updates_${UUID.randomUUID()}"
        val channel = supabase.realtime.channel(channelId) {}

        // Escuchar cualquier cambio en la tabla rondas, y mis participaciones, que se escriben después de su ronda
        escucha = merge(channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "rondas"
        }, channel.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
            table = "ronda_participantes"
            // This filter means only inserts of this user's rows reach the flow, not other users'
            // participations.
            filter("usuario_id", FilterOperator.EQ, miId)
        }).onEach {
            // Any change to any row in rondas, or a new participation of mine, reloads the whole summary.
            cargarResumen(miId)
        }.launchIn(scope)

        scope.launch {
            // Both change flows are already declared on the channel above by the time this
            // subscribe runs.
            channel.subscribe()
        }
        // Set at once rather than after subscribe completes, so an immediate second call is
        // already rejected.
        realtimeChannel = channel
    }

    fun dejarDeEscuchar() {
        // Collection stops first, so no event can start another reload while the channel is being
        // removed.
        escucha?.cancel()
        escucha = null
        // NonCancellable: the channel is still removed from the realtime client when close() has just
        // cancelled the scope.
        realtimeChannel?.let { 
            scope.launch(NonCancellable) { it.unsubscribe(); supabase.realtime.removeChannel(it) } 
        }
        // With the field cleared, escucharCambiosEnCuentas may open a fresh channel.
        realtimeChannel = null
    }

    // Closed with FeriaViewModel (addCloseable) or with its own ViewModelStore: nothing outlives it.
    override fun close() {
        dejarDeEscuchar()
        // Called after dejarDeEscuchar, so the channel removal has already been launched before
        // the scope is cancelled.
        scope.cancel()
    }

    /**
     * Calling close twice does nothing more: both fields are already null and the scope is already
     * cancelled.
     */
    override fun onCleared() = close()

    fun pagarRonda(miId: String, concepto: String, caseta: String, total: Double, compadresIds: List<String>, numeroInvitados: Int) {
        // A zero or negative total returns without touching loading or messages.
        if (total <= 0) return
        _isLoading.value = true
        scope.launch {
            _mensajeError.value = ""
            try {
                val nuevaRonda = NuevaRonda(miId, concepto, caseta, total)
                // select() returns the inserted row, so the generated id is available; first()
                // throws on an empty result, which the outer catch reports.
                val result = supabase.from("rondas").insert(listOf(nuevaRonda)) { select() }
                val rondaCreada = result.decodeList<RondaRespuesta>().first()
                
                val participantesIds = compadresIds.toMutableList()
                // The payer is added once if missing; other ids are used as given.
                if (!participantesIds.contains(miId)) participantesIds.add(miId)
                
                // Example: total 100, two compadres and 2 guests give 3 participants + 2 = 5
                // shares of 20 each.
                val totalDivisiones = participantesIds.size + numeroInvitados
                val costoPorPersona = total / totalDivisiones
                
                val participantes = participantesIds.map { id ->
                    val pagadoPor = if (id == miId) total else 0.0
                    // Guests have no row, so their shares are charged to the payer: in that
                    // example the payer owes 20 × 3 = 60 and has paid 100, and each compadre owes
                    // 20.
                    val debePagar = if (id == miId) costoPorPersona * (numeroInvitados + 1) 
                                   else costoPorPersona
                    
                    NuevoParticipante(
                        ronda_id = rondaCreada.id,
                        usuario_id = id,
                        ha_pagado = pagadoPor,
                        tiene_que_pagar = debePagar
                    )
                }
                try {
                    supabase.from("ronda_participantes").insert(participantes)
                } catch (e: Exception) {
                    // A round without its participants is taken back out.
                    supabase.from("rondas").delete { filter { eq("id", rondaCreada.id) } }
                    // Rethrowing sends the failure to the outer catch, which sets the error
                    // message and lets finally clear loading.
                    throw e
                }
                
                _mensajeExito.value = "✅ ¡Ronda apuntada!"
                // isLoading stays true through this wait, because finally runs only after the
                // reload has been launched.
                kotlinx.coroutines.delay(2000)
                _mensajeExito.value = ""
                
                // This launches its own coroutine and returns at once, so loading clears before
                // the new summary arrives.
                cargarResumen(miId)
            } catch (e: Exception) {
                println("❌ Error al pagar ronda: ${e.message}")
                _mensajeError.value = "❌ No se pudo apuntar la ronda"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun cargarResumen(miId: String) {
        scope.launch {
            try {
                // Cargar mis participaciones para calcular Balance Total
                val participacionesYo = supabase.from("ronda_participantes")
                    .select(columns = Columns.list("ronda_id, ha_pagado, tiene_que_pagar")) {
                        filter { eq("usuario_id", miId) }
                    }.decodeList<RondaParticipanteHistorial>()

                // Rows with a null ronda_id are dropped before the id filter.
                val idsRondas = participacionesYo.mapNotNull { it.ronda_id }
                // With no participations, the in-filter query is skipped and the history is
                // emptied.
                if (idsRondas.isNotEmpty()) {
                    val rondas = supabase.from("rondas")
                        .select(columns = Columns.raw("id, concepto, total, fecha, creador_id, ronda_participantes(usuario_id, ha_pagado, tiene_que_pagar)")) {
                            filter { isIn("id", idsRondas) }
                        }.decodeList<RondaHistorial>()
                    _historialRondas.value = rondas.sortedByDescending { it.fecha }
                } else {
                    _historialRondas.value = emptyList()
                }

                // The totals come from the user's own participation rows, with nulls counted as 0;
                // on failure, the previous values stay.
                _totalPuestoPorMi.value = participacionesYo.sumOf { it.ha_pagado ?: 0.0 }
                _totalConsumido.value = participacionesYo.sumOf { it.tiene_que_pagar ?: 0.0 }
            } catch (e: Exception) {
                println("❌ Error al cargar resumen: ${e.message}")
                _mensajeError.value = "❌ No se pudo cargar El Bote"
            }
        }
    }

    fun obtenerBalancesDetallados(miId: String, compadres: List<Compadre>): List<BalanceCompadre> {
        val balances = mutableMapOf<String, Double>()

        _historialRondas.value.forEach { ronda ->
            if (ronda.creador_id == miId) {
                // Yo pagué -> Me deben las partes de los demás
                ronda.ronda_participantes?.forEach { part ->
                    if (part.usuario_id != null && part.usuario_id != miId) {
                        balances[part.usuario_id] = (balances[part.usuario_id] ?: 0.0) + (part.tiene_que_pagar ?: 0.0)
                    }
                }
            } else {
                // Otro pagó -> Le debo mi parte
                val deuda = ronda.ronda_participantes?.find { it.usuario_id == miId }?.tiene_que_pagar ?: 0.0
                ronda.creador_id?.let { creador ->
                    balances[creador] = (balances[creador] ?: 0.0) - deuda
                }
            }
        }

        return compadres.mapNotNull { c ->
            val monto = balances[c.id] ?: 0.0
            // Amounts under a cent are treated as settled, and anyone in balances who is not in
            // compadres is left out.
            if (kotlin.math.abs(monto) < 0.01) null else BalanceCompadre(c.id, c.nombre, c.avatar, monto)
        }
    }

    fun borrarRonda(rondaId: String, miId: String) {
        scope.launch {
            try {
                supabase.from("rondas").delete { filter { eq("id", rondaId) } }
                // The reload runs only after the delete succeeds; a failed delete leaves the
                // history unchanged.
                cargarResumen(miId)
            } catch (e: Exception) {
                println("❌ Error al borrar ronda: ${e.message}")
                _mensajeError.value = "❌ No se pudo borrar la ronda"
            }
        }
    }
}
