/*
 * Shows a short text as a floating pill: bold, centered white text on a rounded, mostly opaque
 * black surface with a shadow, inset 16 dp from the sides of whatever places it.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun MensajeFlotanteView(texto: String) {
    Surface(
        modifier = Modifier.padding(horizontal = 16.dp),
        shape = RoundedCornerShape(24.dp),
        color = Color.Black.copy(alpha = 0.85f),
        shadowElevation = 8.dp
    ) {
        // The inner padding keeps long texts away from the rounded edges, and centering matters
        // once the text wraps onto several lines.
        Text(texto, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}
