package com.bribeno.casetaapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SevillanaItem(sevillana: Sevillana, selected: Sevillana?, onSelect: (Sevillana) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(sevillana) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(sevillana.titulo, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, color = if (selected?.id == sevillana.id) Color(0xFFCC1337) else Color.Black)
        sevillana.autor?.let { Text(it, fontSize = 13.sp, color = Color.Gray) }
    }
}
