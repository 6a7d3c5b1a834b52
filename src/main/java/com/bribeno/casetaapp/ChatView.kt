package com.bribeno.casetaapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Chat efímero del grupito: los mensajes propios van a la derecha y en rojo.
 */
@Composable
fun ChatView(chatEfimeroManager: ChatEfimeroManager, miNombre: String) {
    val mensajes by chatEfimeroManager.mensajes.collectAsStateWithLifecycle()
    var texto by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("💬 CHAT DEL GRUPITO", fontSize = 16.sp, fontWeight = FontWeight.Black)
                Text("Los mensajes desaparecen al minuto ⏱️", color = Color.Gray, fontSize = 12.sp)
            }
            IconButton(onClick = { chatEfimeroManager.limpiarChat() }) { Icon(imageVector = Icons.Filled.Delete, contentDescription = "Borrar chat", tint = Color.Gray) }
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (mensajes.isEmpty()) item { Text("Aún no hay mensajes. ¡Rompe el hielo! 💃", color = Color.Gray, fontSize = 13.sp) }
            items(mensajes) { m ->
                val mio = m.remitente == miNombre
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (mio) Arrangement.End else Arrangement.Start) {
                    Column(modifier = Modifier.widthIn(max = 260.dp).background(if (mio) Color(0xFFCC1337) else Color.LightGray.copy(0.3f), RoundedCornerShape(16.dp)).padding(10.dp)) {
                        if (!mio) Text(m.remitente, color = Color(0xFFCC1337), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(m.texto, color = if (mio) Color.White else Color.Black, fontSize = 14.sp)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Escribe un mensaje...") },
                singleLine = true,
                shape = RoundedCornerShape(26.dp),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color(0xFFCC1337), unfocusedBorderColor = Color.LightGray.copy(0.5f))
            )
            IconButton(onClick = { chatEfimeroManager.enviarMensaje(miNombre, texto); texto = "" }) {
                Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar", tint = Color(0xFFCC1337))
            }
        }
    }
}
