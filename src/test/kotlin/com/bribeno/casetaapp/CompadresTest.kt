package com.bribeno.casetaapp

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import stubs.SupabaseStub

class CompadresTest : AppTest() {
    /**
     * Order -1 makes this rule the outer one, so the camera grant is applied before any rule with
     * a higher order runs.
     */
    @get:Rule(order = -1)
    val permisos = Permisos(Manifest.permission.CAMERA)

    private val beto = "beto@example.com"

    @Test
    fun anadeUnCompadrePorCodigoYLoBorra() {
        perfil(beto, "Beto")
        entrarAlPerfil()
        // The code is typed without its FER- prefix and in lowercase, and the test still expects a
        // match, so adding has to accept that form.
        compose.onNodeWithText("FER-XXXXXXXX").performTextInput(codigoDe(beto).removePrefix("FER-").lowercase())
        tocar("Añadir")
        esperar { vm.misCompadres.value.map { it.nombre } == listOf("Beto") }
        // One added compadre shows up as two rows in amigos, and the counter then reads 1 out of
        // 15.
        assertEquals(2, SupabaseStub.rows("amigos").size)
        compose.onNodeWithText("COMPADRES 1/15").assertExists()
        compose.onNodeWithContentDescription("Eliminar a Beto").performClick()
        // The second Eliminar confirms the dialog; the wait below ends only once both the list and
        // every amigos row are gone.
        compose.onNodeWithText("Eliminar").performClick()
        esperar { vm.misCompadres.value.isEmpty() && SupabaseStub.rows("amigos").isEmpty() }
    }

    @Test
    fun anadeUnCompadreAlLeerSuQR() {
        perfil(beto, "Beto")
        entrarAlPerfil()
        tocar("Escanear")
        compose.onNodeWithText("Apunta al código QR de tu compadre").assertExists()
        // The camera can't run here: the scanner's own result message stands in for a decoded frame.
        val lector = ventanas().flatMap { vistas(it) }.filterIsInstance<BarcodeView>().single()
        val resultado = BarcodeResult(Result(codigoDe(beto), null, null, BarcodeFormat.QR_CODE), null)
        // resultHandler is a private field of BarcodeView, so it is read by reflection; the
        // message carries a BarcodeResult wrapping Beto's code as a QR_CODE.
        val manejador = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(lector) as android.os.Handler
        Message.obtain(manejador, com.google.zxing.client.android.R.id.zxing_decode_succeeded, resultado).sendToTarget()
        esperar { vm.misCompadres.value.map { it.nombre } == listOf("Beto") }
        // A successful scan also has to close the scanner.
        assertEquals(false, vm.mostrandoScanner.value)
    }

    @Test
    fun unEnlaceConCodigoAbreLaAppYAnadeAlCompadre() {
        perfil(beto, "Beto")
        entrarAlPerfil()
        val enlace = Intent(Intent.ACTION_VIEW, Uri.parse("casetaapp://compadre?codigo=${codigoDe(beto)}"))
        // The link resolves to MainActivity through the manifest's intent filter, and opens a new one.
        val actividad = compose.activity.packageManager.resolveActivity(enlace, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, actividad)
        ActivityScenario.launch<MainActivity>(enlace.setClassName(compose.activity, actividad)).use {
            // Each poll advances the Compose clock and the main looper by 600 ms so the new
            // activity's queued work runs; two rows mean Beto was added.
            esperar { compose.mainClock.advanceTimeBy(600); ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); SupabaseStub.rows("amigos").size == 2 }
        }
        // With the app open on top (singleTop), a link arrives through onNewIntent, between pause and resume.
        perfil("carmen@example.com", "Carmen")
        val otro = Intent(Intent.ACTION_VIEW, Uri.parse("casetaapp://compadre?codigo=${codigoDe("carmen@example.com")}"))
        // The starting intent is kept so it can be put back in case onNewIntent replaces it.
        val inicial = compose.activity.intent
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, otro)
            // ActivityScenario knows its activity by the intent it started with.
            compose.activity.intent = inicial
        }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Four rows: Carmen's pair on top of Beto's.
        esperar { compose.mainClock.advanceTimeBy(600); ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); SupabaseStub.rows("amigos").size == 4 }
    }

    /** Root views of every window (the scanner lives in the bottom sheet's own window). */
    private fun ventanas(): List<View> {
        // WindowManagerGlobal is a hidden framework class, so its instance, root names and root
        // views are all reached by reflection.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val wmg = global.getMethod("getInstance").invoke(null)
        return (global.getMethod("getViewRootNames").invoke(wmg) as Array<*>).map { global.getMethod("getRootView", String::class.java).invoke(wmg, it) as View }
    }

    /**
     * Depth-first with each parent before its children; a view that is not a ViewGroup ends the
     * recursion.
     */
    private fun vistas(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { vistas(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun anadirCompadreRespondeSegunElCodigo() {
        perfil(beto, "Beto")
        perfil("carmen@example.com", "Carmen")
        entrarAlPerfil()
        // Sets the code and adds on the UI thread, then waits for the expected reply. No two
        // replies in a row below are equal, so a wait never passes on the previous message.
        fun anadir(codigo: String, mensaje: String) {
            compose.runOnUiThread { vm.nuevoAmigoCodigo.value = codigo; vm.anadirCompadre() }
            esperar { vm.mensajeAmigo.value == mensaje }
        }
        // An unknown code, then the user's own code, then Beto's code in lowercase.
        anadir("FER-00000000", "❌ Código incorrecto.")
        anadir(codigoDe(ANA), "⚠️ ¡Ese eres tú! Búscate a otro compadre.")
        anadir(codigoDe(beto).lowercase(), "✅ ¡Compadre añadido!")
        esperar { vm.misCompadres.value.size == 1 }
        anadir(codigoDe(beto), "⚠️ ¡Que ya sois compadres! 🍻")
        // Sin conexión con la tabla no se dice que ya son compadres, y no queda media amistad.
        SupabaseStub.caidas += "amigos"
        anadir(codigoDe("carmen@example.com"), "❌ Error al añadir compadre")
        SupabaseStub.caidas.clear()
        // With the limit lowered to 1 and Beto already added, Carmen is refused.
        compose.runOnUiThread { vm.limiteCompadres.value = 1 }
        anadir(codigoDe("carmen@example.com"), "⚠️ Límite de 1 compadres alcanzado.")
        // Only Beto's pair remains: the failed add and the refused add left no rows.
        assertEquals(2, SupabaseStub.rows("amigos").size)
    }
}
