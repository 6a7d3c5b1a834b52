/*
 * Draws a full-screen white page that covers whatever lies beneath it, with a large icon text, a
 * red title and a grey message stacked and centered vertically. An action button appears only when
 * the caller supplies both a label and a click handler. If either one is missing, the page only
 * informs and offers no way out by itself.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * botonTexto and onBotonClick both default to null, so a caller that wants no button simply leaves
 * both out.
 */
@Composable
fun PantallaBloqueoInformativa(titulo: String, mensaje: String, icono: String, botonTexto: String? = null, onBotonClick: (() -> Unit)? = null) {
    // Surface opaca a pantalla completa: tapa y bloquea lo que hay debajo.
    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        // spacedBy with CenterVertically places the items 16 dp apart and centers the whole group
        // on the screen height.
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(icono, fontSize = 64.sp)
            Text(titulo, fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color(0xFFCC1337), textAlign = TextAlign.Center)
            Text(mensaje, color = Color.Gray, textAlign = TextAlign.Center)
            // Both values are checked because the Button needs the handler and its label needs the
            // text; passing only one of them hides the button.
            if (botonTexto != null && onBotonClick != null) {
                Button(onClick = onBotonClick, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFCC1337))) {
                    Text(botonTexto, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
