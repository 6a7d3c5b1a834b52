/*
 * Suspends until the given realtime channel finishes unsubscribing.
 */
package com.bribeno.casetaapp

import io.github.jan.supabase.realtime.RealtimeChannel

suspend fun unsubscribeChannel(canalActivo: RealtimeChannel) {
    canalActivo.unsubscribe()
}
