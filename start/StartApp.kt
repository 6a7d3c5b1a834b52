// The start command (see README): launches MainActivity under Robolectric, the app's host here, against the
// stubs/ server, lets it run, prints the texts on screen and writes target/start.png. Optional: -Dcodigo=FER-...
// opens the app through a compadre's link.
package start

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bribeno.casetaapp.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.SupabaseStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("Servidor: ${SupabaseStub.start()}")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("codigo")?.let { intent.data = Uri.parse("casetaapp://compadre?codigo=$it") }
        ActivityScenario.launch<MainActivity>(intent).use {
            // Let the app run: the splash, the loads from the server and what they show.
            repeat(10) { compose.mainClock.advanceTimeBy(500); Thread.sleep(500); compose.waitForIdle() }
            val textos = compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { raiz -> generateSequence(listOf(raiz)) { nivel -> nivel.flatMap { it.children }.ifEmpty { null } }.flatten() }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .map { it.text }
            println("--- En pantalla ---")
            textos.forEach { println(it) }
            val png = File("target/start.png")
            png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: ${png.absolutePath}")
        }
    }
}
