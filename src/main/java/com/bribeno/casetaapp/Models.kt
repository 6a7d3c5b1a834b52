package com.bribeno.casetaapp

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

fun String.toColor(): Color {
    return try {
        // Acepta el hex con o sin "#": se quitan todos y se antepone uno.
        val colorString = "#" + this.trim().replace("#", "")
        Color(android.graphics.Color.parseColor(colorString))
    } catch (e: Exception) {
        Color.Gray // Color de fallback por si el hex está mal formado o vacío
    }
}

// Convierte un Color de Compose a su hex RGB (sin alfa):
fun Color.toHex(): String {
    // Masking with 0xFFFFFF drops alpha, e.g. ARGB 0xFF336699 gives "#336699", always six
    // uppercase digits.
    return String.format("#%06X", (0xFFFFFF and this.toArgb()))
}
