/*
 * Reacts to each inserted friend row by waiting half a second and then reloading the compadres
 * list, without reading the row itself.
 */
package com.bribeno.casetaapp

import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

@Suppress("DEPRECATION", "EXPERIMENTAL_API_USAGE")
internal class ConectarRealtimeInsertCollector(
    private val model: FeriaViewModel
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        // ESPERAMOS MEDIO SEGUNDO antes de recargar los compadres
        delay(500)
        model.cargarCompadresDelRadar()
    }
}
