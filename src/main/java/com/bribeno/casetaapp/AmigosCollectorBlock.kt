/*
 * Runs the friend-insert flow until it ends, handing every insert event to
 * ConectarRealtimeInsertCollector, which reloads the radar's compadres after a short pause.
 */
package com.bribeno.casetaapp

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

@Suppress("DEPRECATION", "UNUSED_ANONYMOUS_PARAMETER")
internal class AmigosCollectorBlock(
    private val cambiosAmigos: Flow<PostgresAction.Insert>,
    private val model: FeriaViewModel
) {
    suspend operator fun invoke() {
        // Escuchar cambios de amigos
        cambiosAmigos.collect(ConectarRealtimeInsertCollector(model))
    }
}
