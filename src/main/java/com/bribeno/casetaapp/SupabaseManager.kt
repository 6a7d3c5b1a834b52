package com.bribeno.casetaapp

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime

object SupabaseManager {
    // The server's address and key are settings (system properties "supabase.url" and "supabase.key");
    // by default they point at a server on this machine.
    val client: SupabaseClient = createSupabaseClient(
        supabaseUrl = System.getProperty("supabase.url") ?: "http://127.0.0.1:54321",
        supabaseKey = System.getProperty("supabase.key") ?: "anon-key"
    ) {
        install(Auth)
        install(Postgrest)
        install(Realtime)
    }
}
