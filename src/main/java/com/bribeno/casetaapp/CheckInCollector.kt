/*
 * Receives realtime check-in inserts and drops rows that have no usuario_id or that the signed-in
 * user made. It sends every other row to avisarFichaje with the booth name, or "una caseta" when
 * the name is absent.
 */
package com.bribeno.casetaapp

import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class CheckInCollector(
    private val user: UserInfo,
    private val model: FeriaViewModel
) : FlowCollector<PostgresAction.Insert> {
    override suspend fun emit(value: PostgresAction.Insert) {
        val record = value.record
        val userId = record["usuario_id"]?.jsonPrimitive?.contentOrNull
        if (userId == null || userId == user.id) {
            return
        }
        val casetaNombre = record["caseta_nombre"]?.jsonPrimitive?.contentOrNull ?: "una caseta"
        // Runs the notice and the state updates on the main dispatcher.
        withContext(Dispatchers.Main) {
            avisarFichaje(model, casetaNombre, userId)
        }
    }
}
