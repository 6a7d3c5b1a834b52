/*
 * Collects the profile update flow with ConectarRealtimeUpdateCollector and suspends until the
 * flow ends or is cancelled, which is why ConectarRealtimeBlock launches it separately.
 */
package com.bribeno.casetaapp

import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

@Suppress("DEPRECATION", "UNUSED_ANONYMOUS_PARAMETER")
internal class PerfilesCollectorBlock(
    private val cambiosPerfiles: Flow<PostgresAction.Update>,
    private val user: UserInfo,
    private val model: FeriaViewModel
) {
    suspend operator fun invoke() {
        cambiosPerfiles.collect(ConectarRealtimeUpdateCollector(user, model))
    }
}
