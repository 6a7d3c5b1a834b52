/*
 * Tests sign-in, the new-user row, profile editing, Modo Grupito, the rebujito jar and account
 * deletion by tapping the profile screen and reading the perfiles table back through campo. The
 * top-level helpers are shared with the other test files. idDe and codigoDe derive stable ids and
 * codes from an email, perfil seeds a row, tocar scrolls and taps past the tab bar, and
 * entrarAlPerfil seeds a row, signs in and opens the profile. Permisos grants location before the
 * activity starts, so code that checks the permission at start-up already sees it granted.
 */
package com.bribeno.casetaapp

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.SupabaseStub

const val ANA = "ana@example.com"
/**
 * nameUUIDFromBytes gives a name-based UUID, so the same email maps to the same id on every run
 * and in every file.
 */
fun idDe(email: String): String = UUID.nameUUIDFromBytes("user:$email".toByteArray()).toString()
/**
 * The code is FER- followed by the id's first eight characters in upper case, matching what
 * sign-in is expected to write.
 */
fun codigoDe(email: String) = "FER-" + idDe(email).take(8).uppercase()

/** A profile row already on the server (adult, inside the Real unless told). */
fun perfil(email: String, nombre: String, mayor: Boolean = true) = SupabaseStub.insert("perfiles", buildJsonObject {
    // The default position equals the fix elPerfilGuardaAvatarNombreCasetaYGrupito simulates
    // before switching the grupito on.
    put("id", idDe(email)); put("codigo", codigoDe(email)); put("nombre", nombre); put("avatar", "💃")
    put("es_mayor_edad", mayor); put("mi_grupito", false); put("mi_caseta", "Ninguna"); put("lat", 37.3703); put("lon", -6.0005)
})

/**
 * Returns null when there is no row for the email, no such column, or a JSON null in it; the
 * account-deletion test relies on the first case.
 */
fun campo(email: String, columna: String): String? =
    SupabaseStub.rows("perfiles").firstOrNull { it["id"]?.jsonPrimitive?.content == idDe(email) }?.get(columna)?.jsonPrimitive?.contentOrNull

/** Grants permissions before MainActivity starts (outermost rule). */
class Permisos(private vararg val permisos: String) : ExternalResource() {
    /**
     * Because the rule sits at order -1, this runs ahead of the inner rules.
     */
    override fun before() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permisos)
}

/** Scrolls the profile until the text clears the floating tab bar (top at 712 px here), then taps it. */
fun AppTest.tocar(texto: String) {
    // performScrollTo only brings the node into the scrollable viewport, which can still leave it
    // under the floating tab bar.
    val nodo = compose.onNodeWithText(texto).performScrollTo()
    // 700 leaves 12 px above the bar's top. A node ending at 760 gives sobra 60, so the container
    // holding the text scrolls 60 px further.
    val sobra = nodo.fetchSemanticsNode().boundsInRoot.bottom - 700f
    if (sobra > 0) compose.onNode(hasScrollAction() and hasAnyDescendant(hasText(texto))).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, sobra) }
    nodo.performClick()
}

fun AppTest.entrarAlPerfil(email: String = ANA, nombre: String = "Ana") {
    // The row is seeded before sign-in, so the app loads an existing adult profile instead of
    // creating one.
    perfil(email, nombre)
    iniciarSesion(email, nombre)
    compose.onNodeWithText("Perfil").performClick()
}

class PerfilTest : AppTest() {
    @get:Rule(order = -1)
    val permisos = Permisos(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun iniciaSesionConGoogleCargaElPerfilYCierraSesion() {
        perfil(ANA, "Ana")
        compose.onNodeWithText("Perfil").performClick()
        // Set before the tap so it is in place when the sign-in runs.
        System.setProperty("stub.google.email", ANA)
        tocar("Iniciar sesión con Google")
        esperar { vm.miNombre.value == "Ana" }
        compose.onNodeWithText(codigoDe(ANA)).assertExists()
        tocar("Cerrar sesión")
        esperar { !vm.isAuthenticated.value }
        compose.onNodeWithText("Iniciar sesión con Google").assertExists()
    }

    @Test
    fun unUsuarioNuevoTieneFilaYConfirmaSuEdad() {
        // No row is seeded here, so sign-in itself has to create the row with its code and name.
        iniciarSesion(ANA, "Ana")
        esperar { campo(ANA, "codigo") == codigoDe(ANA) }
        assertEquals("Ana", campo(ANA, "nombre"))
        compose.onNodeWithText("¿ERES MAYOR DE EDAD?").assertExists()
        compose.onNodeWithText("SOY MAYOR DE EDAD").performClick()
        esperar { campo(ANA, "es_mayor_edad") == "true" }
        compose.onNodeWithText("¿ERES MAYOR DE EDAD?").assertDoesNotExist()
        // The profile was loaded after it was made, so confirming keeps Google's name.
        assertEquals("Ana", campo(ANA, "nombre"))
    }

    @Test
    fun elPerfilGuardaAvatarNombreCasetaYGrupito() {
        entrarAlPerfil()
        compose.onNodeWithContentDescription("QR de ${codigoDe(ANA)}").assertExists()
        // Tapping the current avatar opens the picker, and choosing 🐴 saves it to the row.
        compose.onNodeWithText("💃").performClick()
        compose.onNodeWithText("🐴").performClick()
        esperar { campo(ANA, "avatar") == "🐴" }
        // The IME action commits the edit, and the wait checks that the name reached the row.
        compose.onNodeWithText("Tu nombre").performTextReplacement("Anita")
        compose.onNodeWithText("Tu nombre").performImeAction()
        esperar { campo(ANA, "nombre") == "Anita" }

        tocar("Mi caseta")
        // The search field is the text input inside the dialog. The lower-case query still finds
        // Los Cabales, and choosing it closes the dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("cabales")
        compose.onNodeWithText("Los Cabales").performClick()
        esperar { campo(ANA, "mi_caseta") == "Los Cabales" }
        compose.onNodeWithText("ELIGE TU CASETA").assertDoesNotExist()

        // A fix inside the Real is delivered before the toggle, because the switch is refused
        // elsewhere, as the next test shows.
        val lm = compose.activity.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(lm).simulateLocation(Location("gps").apply { latitude = 37.3703; longitude = -6.0005 })
        ShadowLooper.idleMainLooper()
        // onNode fails unless exactly one node matches, so the grupito switch must be the only
        // toggleable node.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        esperar { campo(ANA, "mi_grupito") == "true" }
    }

    @Test
    fun elGrupitoSoloSeEnciendeDentroDelReal() {
        entrarAlPerfil()
        val madrid = Location("gps").apply { latitude = 40.4168; longitude = -3.7038 }
        for (sitio in listOf(madrid, null)) {
            // The message is cleared first so the wait can pass only on a fresh refusal. Both a
            // far location and no location at all are refused.
            compose.runOnUiThread { vm.mensajeAmigo.value = ""; vm.gestionarToggleGrupito(true, sitio) }
            esperar { vm.mensajeAmigo.value == "⚠️ Solo puedes activar el Modo Grupito dentro de la Feria" }
            assertFalse(vm.modoGrupito.value)
        }
        // Neither refusal wrote to the row.
        assertEquals("false", campo(ANA, "mi_grupito"))
        // Turning it off is never checked.
        SupabaseStub.update("perfiles", idDe(ANA), buildJsonObject { put("mi_grupito", true) })
        compose.runOnUiThread { vm.gestionarToggleGrupito(false, madrid) }
        esperar { campo(ANA, "mi_grupito") == "false" }
    }

    @Test
    fun laJarraDeRebujitoSeBebeYSeRepone() {
        entrarAlPerfil()
        // Each tap drinks 10 percent, so three taps give 30 %.
        repeat(3) { tocar("🍋") }
        compose.onNodeWithText("30 %").assertExists()
        // The level is checked on the row only after 1.6 s of looper time. The range allows for
        // floating-point error around 0.3.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        esperar { campo(ANA, "nivel_rebujito")?.toDouble()?.let { it > 0.29 && it < 0.31 } == true }
        tocar("Reponer jarra")
        esperar { campo(ANA, "nivel_rebujito")?.toDouble() == 0.0 }
        compose.onNodeWithText("0 %").assertExists()
    }

    @Test
    fun eliminarCuentaBorraElPerfilTrasConfirmar() {
        entrarAlPerfil()
        tocar("Eliminar cuenta")
        // Eliminar is the confirm button of the dialog that Eliminar cuenta opens.
        compose.onNodeWithText("Eliminar").performClick()
        // Success means both that the row is gone and that the session has ended.
        esperar { campo(ANA, "id") == null && !vm.isAuthenticated.value }
        compose.onNodeWithText("Iniciar sesión con Google").assertExists()
    }
}
