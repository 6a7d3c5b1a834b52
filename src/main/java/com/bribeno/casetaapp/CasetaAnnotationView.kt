package com.bribeno.casetaapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Marcador de caseta en el mapa: la seleccionada sale más grande y con aro rojo.
 */
@Composable
fun CasetaAnnotationView(seleccionada: Boolean) {
    Box(
        modifier = Modifier
            .size(if (seleccionada) 56.dp else 40.dp)
            .background(Color.White, CircleShape)
            .border(if (seleccionada) 4.dp else 2.dp, if (seleccionada) Color(0xFFCC1337) else Color.Gray, CircleShape)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        Image(painter = painterResource(id = R.drawable.caseta_icon), contentDescription = null, modifier = Modifier.fillMaxSize())
    }
}
