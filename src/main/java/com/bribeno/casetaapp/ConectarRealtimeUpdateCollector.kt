/*
 * Filters profile update events down to rows belonging to other users, and applies each of them to
 * the view model on the main thread.
 */
package com.bribeno.casetaapp

import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Suppress("DEPRECATION", "EXPERIMENTAL_API_USAGE")
internal class ConectarRealtimeUpdateCollector(
    private val user: UserInfo,
    private val model: FeriaViewModel
) : FlowCollector<PostgresAction.Update> {
    override suspend fun emit(value: PostgresAction.Update) {
        val data = value.record
        // An event whose record has no id field, or a null id, is skipped.
        val idUsuario = data["id"]?.jsonPrimitive?.contentOrNull ?: return

        // Si no soy yo, proceso el cambio en el hilo principal
        if (idUsuario != user.id) {
            // Switching to Dispatchers.Main runs actualizarCompadre's view-model updates on the
            // main thread, whatever dispatcher the collection runs on.
            withContext(Dispatchers.Main) {
                actualizarCompadre(model, data, idUsuario)
            }
        }
    }
}
