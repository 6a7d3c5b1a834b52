package com.bribeno.casetaapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

private val rojoFeria = Color(0xFFCC1337)

@Composable
fun MapTabView(vm: FeriaViewModel, locationManager: LocationManager, modifier: Modifier = Modifier) {
    val casetas by vm.casetas.collectAsStateWithLifecycle()
    val casetaSeleccionada by vm.casetaSeleccionada.collectAsStateWithLifecycle()
    val compadreSeleccionado by vm.compadreSeleccionado.collectAsStateWithLifecycle()
    val servicioSeleccionado by vm.servicioSeleccionado.collectAsStateWithLifecycle()
    val rutaDestino by vm.rutaDestino.collectAsStateWithLifecycle()
    val misCompadres by vm.misCompadres.collectAsStateWithLifecycle()
    val isAuthenticated by vm.isAuthenticated.collectAsStateWithLifecycle()
    val servicios by vm.servicios.collectAsStateWithLifecycle()
    val filtroServicio by vm.filtroServicio.collectAsStateWithLifecycle()
    val mostrarListaServicios by vm.mostrarListaServicios.collectAsStateWithLifecycle()
    val mostrarRadar by vm.mostrarRadar.collectAsStateWithLifecycle()
    val checkIns by vm.compadresCheckIns.collectAsStateWithLifecycle()
    val lastLocation by locationManager.lastLocation.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var siguiendo by remember { mutableStateOf(false) }
    // The camera is moved only once the map has loaded (CameraUpdateFactory needs the Maps SDK ready).
    var mapaListo by remember { mutableStateOf(false) }
    val cameraPositionState = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(Constants.coordFeria, 16f) }
    // The selected compadre is read again from the list, so realtime moves reach its card.
    val compadre = compadreSeleccionado?.let { sel -> misCompadres.find { it.id == sel.id } ?: sel }

    // While following, every new fix moves the camera and is sent to the profile.
    LaunchedEffect(siguiendo, mapaListo) {
        if (siguiendo && mapaListo) locationManager.lastLocation.filterNotNull().collectLatest { seguirUbicacion(it, cameraPositionState, vm) }
    }
    LaunchedEffect(casetaSeleccionada, compadreSeleccionado, servicioSeleccionado, mapaListo) {
        if (!mapaListo) return@LaunchedEffect
        val destino = casetaSeleccionada?.let { LatLng(it.lat, it.lon) } ?: servicioSeleccionado?.coordinate
        if (destino != null) cameraPositionState.animate(CameraUpdateFactory.newLatLng(destino), 800)
        else if (compadreSeleccionado == null && !siguiendo) animarACentroFeria(cameraPositionState, Constants.coordFeria)
    }

    Box(modifier = modifier.fillMaxSize()) {
        GoogleMap(modifier = Modifier.fillMaxSize(), cameraPositionState = cameraPositionState, uiSettings = MapUiSettings(zoomControlsEnabled = false), onMapLoaded = { mapaListo = true }) {
            rutaDestino?.let { Polyline(points = it, color = rojoFeria, width = 14f) }
            casetas.forEach { caseta ->
                if (caseta.id != casetaSeleccionada?.id) key(caseta.id) {
                    Marker(state = estadoMarcador(caseta.lat, caseta.lon), title = caseta.nombre, snippet = "${caseta.calle} ${caseta.numero}", onClick = { vm.irAlMapa(caseta, lastLocation); true })
                }
            }
            casetaSeleccionada?.let { caseta ->
                key("seleccionada", caseta.id) {
                    MarkerComposable(caseta.id, state = estadoMarcador(caseta.lat, caseta.lon), title = caseta.nombre, zIndex = 2f, onClick = { true }, content = ComposableSingletonsMapTabViewKt.lambdaCasetaMarker)
                }
            }
            val filtrados = remember(servicios, filtroServicio) { vm.getServiciosFiltrados() }
            (filtrados + listOfNotNull(servicioSeleccionado)).distinctBy { it.id }.forEach { servicio ->
                key("servicio", servicio.id) {
                    MarkerComposable(servicio.id, state = estadoMarcador(servicio.lat, servicio.lon), title = servicio.nombre, onClick = { vm.centrarEnServicio(servicio); true }, content = ComposableSingletonsMapTabViewKt.lambdaServicioMarker)
                }
            }
            if (isAuthenticated) misCompadres.forEach { c ->
                key("compadre", c.id) {
                    MarkerComposable(c.id, c.avatar, c.colorBordeHex, c.modoGrupito, state = estadoMarcador(c.lat, c.lon), title = c.nombre, zIndex = 3f, onClick = { vm.compadreSeleccionado.value = c; true }) {
                        Box(contentAlignment = Alignment.Center) {
                            AvatarCompadre(c, 46.dp)
                            if (c.modoGrupito) Text("🍻", fontSize = 16.sp, modifier = Modifier.align(Alignment.TopEnd))
                        }
                    }
                }
            }
        }

        // Controles (fuera del GoogleMap para que se dibujen siempre)
        if (casetaSeleccionada != null || compadre != null || servicioSeleccionado != null || rutaDestino != null) {
            Button(
                onClick = { vm.limpiarSelecciones() },
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(top = 60.dp, start = 12.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                content = if (rutaDestino != null) ComposableSingletonsMapTabViewKt.lambdaLimpiarRuta else ComposableSingletonsMapTabViewKt.lambdaLimpiar
            )
        }
        Column(modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 60.dp, end = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BotonMapa(activo = siguiendo, onClick = { siguiendo = !siguiendo }, content = ComposableSingletonsMapTabViewKt.lambdaMyLocationIcon)
            BotonMapa(activo = mostrarListaServicios, onClick = { vm.mostrarListaServicios.value = !mostrarListaServicios }, content = ComposableSingletonsMapTabViewKt.lambdaServiciosIcon)
            if (isAuthenticated) {
                BotonMapa(activo = mostrarRadar, onClick = {
                    scope.launch { vm.cargarCompadresDelRadar() }
                    vm.cargarCheckIns()
                    vm.mostrarRadar.value = true
                }, content = ComposableSingletonsMapTabViewKt.lambdaRefreshIcon)
            }
        }

        // Tarjetas de lo seleccionado, por encima de la barra flotante
        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 100.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            casetaSeleccionada?.let { caseta ->
                TarjetaMapa(onCerrar = { vm.casetaSeleccionada.value = null }, cerrar = ComposableSingletonsMapTabViewKt.lambdaCloseCasetaIcon) {
                    Text(caseta.nombre, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text("${caseta.calle.uppercase()} ${caseta.numero}", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    if (caseta.publica) Text("ENTRADA LIBRE", color = rojoFeria, fontSize = 10.sp, fontWeight = FontWeight.Black)
                    if (isAuthenticated) {
                        Button(onClick = { vm.hacerCheckIn(caseta.nombre) }, modifier = Modifier.padding(top = 8.dp), shape = RoundedCornerShape(24.dp), colors = ButtonDefaults.buttonColors(containerColor = rojoFeria)) {
                            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Fichar", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            compadre?.let { c ->
                TarjetaMapa(onCerrar = { vm.compadreSeleccionado.value = null }, cerrar = ComposableSingletonsMapTabViewKt.lambdaCloseCompadreIcon) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AvatarCompadre(c, 52.dp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(c.nombre, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            Text(c.estado, color = c.colorBorde, fontSize = 12.sp, fontWeight = FontWeight.Black)
                            Text("Última conexión: ${c.ultimaConexionText}", color = Color.Gray, fontSize = 12.sp)
                        }
                    }
                    c.caseta?.let { caseta ->
                        TextButton(onClick = { vm.irACasetaAmigo(caseta, lastLocation) }) { Text("🎪 $caseta", color = rojoFeria, fontWeight = FontWeight.Bold) }
                    }
                    Button(onClick = { if (mapaListo) scope.launch { animarCamaraACompadre(cameraPositionState, c) } }, shape = RoundedCornerShape(24.dp), colors = ButtonDefaults.buttonColors(containerColor = rojoFeria), content = ComposableSingletonsMapTabViewKt.lambdaCentrarLabel)
                }
            }
            servicioSeleccionado?.let { servicio ->
                TarjetaMapa(onCerrar = { vm.servicioSeleccionado.value = null }, cerrar = ComposableSingletonsMapTabViewKt.lambdaCloseServicioIcon) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(servicio.iconoPersonalizado, contentDescription = null, tint = Color.Blue, modifier = Modifier.size(32.dp))
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(servicio.nombre, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                            servicio.descripcion?.let { Text(it, color = Color.Gray, fontSize = 12.sp) }
                        }
                    }
                }
            }
        }

        if (mostrarListaServicios) {
            PanelMapa(Modifier.align(Alignment.BottomCenter).padding(bottom = 84.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("SERVICIOS DE LA FERIA", fontSize = 16.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.mostrarListaServicios.value = false }, content = ComposableSingletonsMapTabViewKt.lambdaCerrarServiciosLabel)
                }
                // "salud" also takes in emergencia and asistencia (getServiciosFiltrados).
                val tipos = listOf("salud") + servicios.map { it.tipo }.filter { it !in listOf("salud", "emergencia", "asistencia") }.distinct()
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    tipos.forEach { tipo ->
                        val sel = filtroServicio == tipo
                        FilterChip(selected = sel, onClick = { vm.filtroServicio.value = if (sel) null else tipo }, label = { Text(tipo.replaceFirstChar { it.uppercase() }, fontSize = 11.sp, fontWeight = FontWeight.Bold) }, shape = RoundedCornerShape(24.dp), colors = FilterChipDefaults.filterChipColors(selectedContainerColor = rojoFeria, selectedLabelColor = Color.White))
                    }
                }
                val filtrados = vm.getServiciosFiltrados()
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    items(vm.serviciosOrdenadosPorCercania(lastLocation).filter { filtroServicio == null || it in filtrados }) { s ->
                        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { vm.centrarEnServicio(s); vm.mostrarListaServicios.value = false }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(s.iconoPersonalizado, contentDescription = null, tint = Color.Blue)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(s.nombre, fontWeight = FontWeight.Bold)
                                s.descripcion?.let { Text(it, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                            }
                        }
                    }
                }
            }
        }

        if (mostrarRadar) {
            PanelMapa(Modifier.align(Alignment.Center)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("📡 RADAR DE COMPADRES", fontSize = 16.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                    IconButton(onClick = { vm.mostrarRadar.value = false }) { Icon(Icons.Filled.Close, contentDescription = "Cerrar radar", tint = Color.Gray) }
                }
                LazyColumn(modifier = Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (misCompadres.isEmpty()) item { Text("Aún no tienes compadres en el radar. ¡Añádelos desde tu perfil!", color = Color.Gray, fontSize = 13.sp) }
                    items(misCompadres) { c ->
                        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable { vm.mostrarRadar.value = false; vm.irAlMapaAmigo(c, lastLocation) }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            AvatarCompadre(c, 40.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(c.nombre, fontWeight = FontWeight.Bold)
                                Text("${c.estado} · ${c.ultimaConexionText}", color = c.colorBorde, fontSize = 12.sp)
                            }
                            if (c.modoGrupito) Text("🍻", fontSize = 18.sp)
                        }
                    }
                    item { Text("ÚLTIMOS FICHAJES", fontSize = 13.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 8.dp)) }
                    if (checkIns.isEmpty()) item { Text("Nadie ha fichado todavía 🍷", color = Color.Gray, fontSize = 13.sp) }
                    items(checkIns) { ci ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(ci.perfiles?.avatar ?: "💃", fontSize = 22.sp)
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(ci.perfiles?.nombre ?: "Compadre", fontWeight = FontWeight.Bold)
                                Text("📍 ${ci.caseta_nombre}", color = Color.Gray, fontSize = 12.sp)
                            }
                            Text(vm.tiempoTranscurrido(ci.fecha).first, color = Color.Gray, fontSize = 11.sp)
                        }
                    }
                }
                Button(onClick = { vm.mostrandoChat.value = true }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(24.dp), colors = ButtonDefaults.buttonColors(containerColor = rojoFeria)) {
                    Text("💬 Abrir chat del grupito", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** One state per marker, moved when the position changes. */
@Composable
private fun estadoMarcador(lat: Double, lon: Double): MarkerState =
    remember { MarkerState(LatLng(lat, lon)) }.apply { position = LatLng(lat, lon) }

@Composable
private fun AvatarCompadre(c: Compadre, tam: Dp) {
    Box(modifier = Modifier.size(tam).background(Color.White, CircleShape).border(3.dp, c.colorBorde, CircleShape), contentAlignment = Alignment.Center) {
        Text(c.avatar, fontSize = (tam.value / 2).sp)
    }
}

@Composable
private fun BotonMapa(activo: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Surface(shape = CircleShape, color = if (activo) Color(0xFFFBEC80) else Color.White, shadowElevation = 6.dp) {
        IconButton(onClick = onClick, content = content)
    }
}

@Composable
private fun TarjetaMapa(onCerrar: () -> Unit, cerrar: @Composable () -> Unit, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(8.dp)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) { content() }
            IconButton(onClick = onCerrar, content = cerrar)
        }
    }
}

@Composable
private fun PanelMapa(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = modifier.fillMaxWidth().padding(16.dp).heightIn(max = 480.dp), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(8.dp)) {
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}
