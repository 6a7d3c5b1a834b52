package com.bribeno.casetaapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Rojo Feria, the colour the screens use for selection and actions.
private val RojoFeria = Color(0xFFCC1337)

@Composable
fun DondeEstaLaCasetaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = RojoFeria, secondary = Color(0xFF2E7D32), tertiary = Color(0xFFFFA500)),
        content = content
    )
}
