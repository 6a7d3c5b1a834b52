package com.bribeno.casetaapp

import androidx.compose.ui.graphics.Color

/**
 * Estado de la ubicación junto con el color con que se muestra.
 */
data class UbicacionEstatus(
    val estado: String,
    val color: Color
)
