package com.bribeno.casetaapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Las casetas marcadas con el corazón, con las mismas tarjetas y acciones que la pestaña Casetas
 * (sin banners).
 */
@Composable
fun FavoritosTabView(vm: FeriaViewModel, locationManager: LocationManager, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val casetas by vm.casetas.collectAsStateWithLifecycle()
    val favoritos by vm.misFavoritos.collectAsStateWithLifecycle()
    val autenticado by vm.isAuthenticated.collectAsStateWithLifecycle()
    val miUbicacionState = locationManager.lastLocation.collectAsStateWithLifecycle()
    val favoritas = casetas.filter { it.nombre in favoritos }

    Column(modifier = modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 16.dp, bottom = 12.dp), contentAlignment = Alignment.Center) { LogoFeriaView() }
        if (favoritas.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "Aún no tienes casetas favoritas ❤️\nPulsa el corazón de una caseta para guardarla aquí.", modifier = Modifier.padding(20.dp), color = Color.Gray, fontSize = 15.sp, textAlign = TextAlign.Center)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                itemsIndexed(favoritas, key = { _, c -> c.id }) { index, c ->
                    CasetasItemContent(c, index, vm, miUbicacionState, context, emptyList(), favoritos, autenticado)
                }
            }
        }
    }
}
