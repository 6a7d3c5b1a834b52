package com.bribeno.casetaapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SupabaseStub

/**
 * Runs MainActivity as the program does, against the stubs/ server: fresh tables and no session before
 * each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val server = object : ExternalResource() {
        override fun before() {
            SupabaseStub.start()
            SupabaseStub.reset()
            System.clearProperty("stub.google.email")
            runBlocking { SupabaseManager.client.auth.clearSession() }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** The splash's pause runs on the test clock. */
    @Before
    fun pasarSplash() = compose.mainClock.advanceTimeBy(2000)

    val vm: FeriaViewModel get() = ViewModelProvider(compose.activity)[FeriaViewModel::class.java]

    fun esperar(condicion: () -> Boolean) = compose.waitUntil(15_000) { condicion() }

    /** Signs in through the app's own Google sign-in, answered by the stubs' credential stand-in. */
    fun iniciarSesion(email: String = "ana@example.com", nombre: String = "Ana") {
        System.setProperty("stub.google.email", email)
        System.setProperty("stub.google.name", nombre)
        compose.runOnUiThread { vm.iniciarSesionConGoogle(compose.activity) }
        esperar { vm.isAuthenticated.value && !vm.verificandoEdad.value }
    }
}
