package com.bribeno.casetaapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun RondaCardItem(historial: RondaHistorial, vm: FeriaViewModel, cuentasManager: CuentasManager) {
    val user by vm.currentUser.collectAsStateWithLifecycle()
    val compadres by vm.misCompadres.collectAsStateWithLifecycle()
    val miId = user?.id
    // Yo soy "Tú"; los demás se buscan entre mis compadres.
    fun nombre(id: String?) = if (id == miId) "Tú" else compadres.find { it.id == id }?.nombre ?: historial.nombre_creador ?: "Un compadre"
    val participantes = historial.ronda_participantes.orEmpty().mapNotNull { it.usuario_id }.map { nombre(it) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(historial.concepto, fontWeight = FontWeight.Bold)
                Text("Pagó: ${nombre(historial.creador_id)}", fontSize = 12.sp, color = Color.Gray)
                Text("Entre: ${participantes.joinToString(", ")}", fontSize = 12.sp, color = Color.Gray)
                historial.fecha?.let { Text(it.take(16).replace("T", " "), fontSize = 10.sp, color = Color.Gray) }
            }
            Text("%.2f €".format(historial.total), fontWeight = FontWeight.Black, color = Color(0xFFCC1337))
            // Sólo quien apuntó la ronda puede borrarla.
            if (miId != null && historial.creador_id == miId) {
                IconButton(onClick = { cuentasManager.borrarRonda(historial.id, miId) }, content = lambdaDeleteIcon)
            }
        }
    }
}
