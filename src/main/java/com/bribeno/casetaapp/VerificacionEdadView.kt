package com.bribeno.casetaapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun VerificacionEdadView(vm: FeriaViewModel) {
    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("🔞", fontSize = 64.sp)
            Text("¿ERES MAYOR DE EDAD?", fontSize = 22.sp, fontWeight = FontWeight.Black, color = Color(0xFFCC1337))
            Text("Para usar la App tienes que confirmar que tienes 18 años o más.", color = Color.Gray, textAlign = TextAlign.Center)
            Button(
                onClick = { vm.confirmarMayoriaEdad() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFCC1337))
            ) { Text("SOY MAYOR DE EDAD", fontWeight = FontWeight.Bold) }
            TextButton(onClick = { vm.signOut() }) { Text("Cerrar sesión", color = Color.Gray) }
        }
    }
}
