/*
 * Shows a full-screen privacy and terms notice as a fixed title row with a close button above a
 * scrolling column of fixed headed paragraphs, and leaves closing to the caller through onClose.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own; the close button only calls onClose, so the caller must take this
 * view out of composition for it to disappear.
 */
@Composable
fun PrivacyView(onClose: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        // SpaceBetween pushes the title to the start and the button to the end of the full-width
        // row, and CenterVertically lines up their different heights.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Text("Privacidad y Términos", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onClose) { Text("Cerrar") }
        }
        
        Spacer(modifier = Modifier.height(16.dp))
        
        // Only this inner column scrolls, so the header stays visible; fillMaxSize, placed before
        // verticalScroll, bounds the viewport to the height left under the header and spacer, and
        // spacedBy adds 16 dp between every child, spacers included.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Aviso Legal y Política de Privacidad", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            
            Text("En '¿Dónde está la Caseta?', nos tomamos muy en serio tu privacidad. Esta aplicación ha sido desarrollada por Acme Apps con el fin de facilitar la localización de casetas y amigos durante la Feria.")
            
            Text("1. Datos Recopilados", fontWeight = FontWeight.Bold)
            Text("Recopilamos tu ubicación en tiempo real únicamente cuando decides compartirla ('Modo Grupito' o radar activo). Estos datos se utilizan exclusivamente para mostrarte a tus amigos autorizados.")
            
            Text("2. Uso de la Información", fontWeight = FontWeight.Bold)
            Text("Tu nombre, avatar y ubicación solo son visibles para los 'compadres' que hayas añadido mediante código QR o ID manual.")
            
            Text("3. Eliminación de Datos", fontWeight = FontWeight.Bold)
            Text("Puedes eliminar tu cuenta y todos tus datos asociados en cualquier momento desde los ajustes del perfil. Esta acción es irreversible y borrará tu registro de nuestra base de datos en Supabase.")
            
            Text("4. Responsabilidad", fontWeight = FontWeight.Bold)
            Text("El uso de esta aplicación es responsabilidad del usuario. Recomendamos un uso cívico y responsable de la misma durante las festividades.")
            
            // Because spacedBy also applies around spacers, the real gap above the footer is 16 +
            // 40 + 16 = 72 dp.
            Spacer(modifier = Modifier.height(40.dp))
            // This align comes from ColumnScope and centres only the footer, while the other texts
            // keep the column's default start alignment.
            Text("© 2024 Acme Apps. Todos los derechos reservados.", color = Color.Gray, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
            // Leaves 16 + 20 = 36 dp below the footer so it does not sit flush against the end of
            // the scroll.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
