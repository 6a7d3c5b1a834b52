/*
 * Suspends while every check-in insert passes through a CheckInCollector, until the flow ends or
 * the coroutine is cancelled.
 */
package com.bribeno.casetaapp

import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.realtime.PostgresAction
import kotlinx.coroutines.flow.Flow

suspend fun collectCheckIns(
    cambiosCheckins: Flow<PostgresAction.Insert>,
    user: UserInfo,
    model: FeriaViewModel
) {
    cambiosCheckins.collect(CheckInCollector(user, model))
}
