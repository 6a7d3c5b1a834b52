/*
 * Runs an endless-runner game: empezarJuego resets state and starts a coroutine that calls
 * actualizarCuadro about every 16 ms while jugando stays true. Each frame moves the dino and
 * obstacles, spawns new ones, checks collisions and raises the score, and a hit stops the loop.
 * cargarRecord and guardarRecord read and write the best score in shared preferences.
 */
package com.bribeno.casetaapp

import android.content.Context
import android.graphics.RectF
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FeriaRunManager : ViewModel() {

    // --- Datos persistentes ---
    var record by mutableIntStateOf(0)

    // --- Estado del juego ---
    var obstaculos by mutableStateOf(listOf<Obstaculo>())
    var juegoTerminado by mutableStateOf(false)
    var jugando by mutableStateOf(false)
    var puntuacion by mutableIntStateOf(0)
    var cicloDia by mutableDoubleStateOf(0.0)

    // --- Física ---
    var dinoY by mutableFloatStateOf(0f)
    private val gravedad = 0.6f
    private val fuerzaSalto = 11f
    private var velocidadX = 6f
    private val aceleracion = 0.001f
    private var velocidadY = 0f
    val dinoX = 50f

    fun cargarRecord(context: Context) {
        val prefs = context.getSharedPreferences("FeriaPrefs", Context.MODE_PRIVATE)
        record = prefs.getInt("feria_record", 0)
    }

    fun empezarJuego() {
        puntuacion = 0; cicloDia = 0.0; obstaculos = emptyList(); juegoTerminado = false; jugando = true
        dinoY = 0f; velocidadY = 0f; velocidadX = 6f
        // The loop exits on the frame after terminarJuego clears jugando, or when the ViewModel
        // scope is cancelled.
        viewModelScope.launch {
            while (isActive && jugando) { actualizarCuadro(); delay(16) }
        }
    }

    /**
     * A jump starts only from the ground (dinoY exactly 0), so it cannot be repeated mid-air.
     */
    fun saltar(haptic: HapticFeedback) { if (dinoY == 0f && jugando) { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); velocidadY = fuerzaSalto } }

    private fun actualizarCuadro() {
        if (dinoY > 0 || velocidadY > 0) { velocidadY -= gravedad; dinoY += velocidadY }
        // Clamping keeps landing at exactly 0, which saltar needs before it allows another jump.
        if (dinoY <= 0) { dinoY = 0f; velocidadY = 0f }
        velocidadX += aceleracion
        obstaculos = obstaculos.map { it.copy(x = it.x - velocidadX) }.filter { it.x > -100f }.toMutableList().apply {
            // The spawn gap grows with speed: at velocidadX 6, ancho is 330, so the last obstacle
            // must pass x 270 before another appears at 600.
            val ancho = velocidadX * 55f
            if (Random.nextDouble(0.0, 1.0) < 0.02 && (isEmpty() || last().x < 600f - ancho)) add(Obstaculo(x = 600f, assetRes = listOf(R.drawable.catavino_icon, R.drawable.silla_icon).random()))
        }
        val dino = RectF(dinoX + 15f, dinoY, dinoX + 55f, dinoY + 60f)
        // Obstacle boxes are 50 high from the ground, so the dino clears them only once dinoY
        // exceeds 50.
        if (obstaculos.any { RectF(it.x + 12f, 0f, it.x + 47f, 50f).let { r -> dino.intersect(r) } }) terminarJuego()
        // cicloDia repeats every 2000 frames; a score of 2500 gives 0.25.
        puntuacion++; cicloDia = (puntuacion % 2000) / 2000.0
    }

    private fun terminarJuego() { jugando = false; juegoTerminado = true }

    fun guardarRecord(context: Context) {
        // Only a higher score replaces the saved record.
        if (puntuacion > record) {
            record = puntuacion
            context.getSharedPreferences("FeriaPrefs", Context.MODE_PRIVATE).edit().putInt("feria_record", record).apply()
        }
    }

    data class Obstaculo(val id: UUID = UUID.randomUUID(), var x: Float, val assetRes: Int)
}
