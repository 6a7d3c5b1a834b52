package com.bribeno.casetaapp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RebujitoManager : ViewModel() {
    // Estado inicial en 0.0 (jarra vacía)
    private val _estadoRebujito = MutableStateFlow(0.0)
    val estadoRebujito = _estadoRebujito.asStateFlow()

    private var syncJob: Job? = null

    fun beberRebujito(userId: String?) {
        // A full jar ignores taps, so no further sync is scheduled.
        if (_estadoRebujito.value >= 1.0) return

        // 1. Aumentar visualmente el nivel
        _estadoRebujito.value = (_estadoRebujito.value + 0.1).coerceAtMost(1.0)

        // 2. DEBOUNCE: Si el usuario sigue pulsando, cancelamos el guardado anterior
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            delay(1500) // Esperamos 1.5 segundos después del último clic
            // Without a user the level changes only locally.
            userId?.let {
                // Reads the level after the delay, so a burst of taps saves only its final value.
                sincronizarConServidor(it, _estadoRebujito.value)
            }
        }
    }

    fun reponerJarra(userId: String?) {
        _estadoRebujito.value = 0.0
        // Drops a pending debounced write so it cannot later overwrite the reset with the old
        // level.
        syncJob?.cancel()
        if (userId != null) {
            viewModelScope.launch {
                sincronizarConServidor(userId, 0.0)
            }
        }
    }

    /**
     * Failures are only logged; the local level is kept and the write is not retried.
     */
    private suspend fun sincronizarConServidor(userId: String, nivel: Double) {
        try {
            val client = SupabaseManager.client

            client.from("perfiles").update(
                {
                    // Guardamos el nivel directamente como Double
                    set("nivel_rebujito", nivel)
                }
            ) {
                // FILTRO CRÍTICO: Solo actualiza la fila del usuario
                filter {
                    eq("id", userId)
                }
            }
            println("✅ Rebujito sincronizado: $nivel")
        } catch (e: Exception) {
            println("❌ Error sincronizando rebujito: ${e.message}")
        }
    }
}
