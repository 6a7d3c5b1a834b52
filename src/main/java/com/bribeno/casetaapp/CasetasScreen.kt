/*
 * Renders the booth list screen: a logo, a search field and filter chips on top, then either a
 * loading skeleton, an empty message, or a lazy list of booth cards with sponsor banners inserted
 * at power-of-two positions. Every filter control writes straight into a mutable state on
 * FeriaViewModel and then calls aplicarFiltros. The screen redraws from the filteredCasetas flow
 * it collects, so each control must keep that write-then-refilter order. CasetaCardView only draws
 * one booth and forwards its four taps to lambdas built in CasetasScreen, which route them to the
 * view model or to an Android share chooser. tocaMostrarBanner decides which list rows get a
 * banner.
 */
package com.bribeno.casetaapp

import android.content.Intent
import android.location.Location
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Reads all its state from vm and locationManager; the only state it remembers itself is the
 * horizontal scroll position of the chip row.
 */
@Composable fun CasetasScreen(vm: FeriaViewModel, locationManager: LocationManager, modifier: Modifier = Modifier) {
    // Each flow is collected with the lifecycle, so collection pauses while the screen is below
    // STARTED, and any new value recomposes the screen. favoritos is checked against booth names,
    // not ids.
    val context = LocalContext.current; val haptics = LocalHapticFeedback.current; val search by vm.searchText.collectAsStateWithLifecycle(); val casetas by vm.filteredCasetas.collectAsStateWithLifecycle(); val isLoading by vm.isLoading.collectAsStateWithLifecycle(); val selectedCalle by vm.selectedCalle.collectAsStateWithLifecycle(); val soloPublicas by vm.mostrarSoloPublicas.collectAsStateWithLifecycle(); val autenticado by vm.isAuthenticated.collectAsStateWithLifecycle(); val location by locationManager.lastLocation.collectAsStateWithLifecycle(); val favoritos by vm.misFavoritos.collectAsStateWithLifecycle(); val focusManager = LocalFocusManager.current
    Column(modifier = modifier.fillMaxSize().animateContentSize()) {
        Box(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 16.dp, bottom = 12.dp), contentAlignment = Alignment.Center) { LogoFeriaView() }
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Filtering runs on every keystroke: the new text is written to vm.searchText before
            // aplicarFiltros, so the filter sees it. The clear icon appears only for non-empty
            // text and resets the text to "" the same way. The keyboard's Search action only
            // clears focus, since results are already current.
            OutlinedTextField(value = search, onValueChange = { vm.searchText.value = it; vm.aplicarFiltros() }, modifier = Modifier.fillMaxWidth().height(52.dp), textStyle = LocalTextStyle.current.copy(fontSize = 14.sp), placeholder = { Text("Buscar caseta...") }, leadingIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }, trailingIcon = { if (search.isNotEmpty()) IconButton(onClick = { vm.searchText.value = ""; vm.aplicarFiltros() }) { Icon(imageVector = Icons.Filled.Close, contentDescription = null) } }, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }), singleLine = true, shape = RoundedCornerShape(26.dp), colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = Color(0xFFCC1337), unfocusedBorderColor = Color.LightGray.copy(0.5f)))
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Flips the public-only flag from the value read at this composition. The label
                // then switches between its two texts on the recomposition that follows the
                // refilter.
                FilterChip(selected = soloPublicas, onClick = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); vm.mostrarSoloPublicas.value = !soloPublicas; vm.aplicarFiltros() }, label = { Text(text = if (soloPublicas) "✨ SÓLO LIBRES" else "✨ LIBRES", fontSize = 11.sp, fontWeight = FontWeight.Black) }, shape = RoundedCornerShape(24.dp), colors = FilterChipDefaults.filterChipColors(containerColor = Color.LightGray.copy(0.2f), labelColor = Color.Gray, selectedContainerColor = Color(0xFFFBEC80), selectedLabelColor = Color.Black))
                // One chip per entry of Constants.calles. Tapping the selected street sets the
                // literal "Todas las calles" instead, so a second tap deselects it. Only chips
                // whose text equals the single selectedCalle value show as selected.
                Constants.calles.forEach { calle -> val isSelected = selectedCalle == calle; FilterChip(selected = isSelected, onClick = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); vm.selectedCalle.value = if (isSelected) "Todas las calles" else calle; vm.aplicarFiltros() }, label = { Text(text = calle, fontSize = 11.sp, fontWeight = FontWeight.Bold) }, shape = RoundedCornerShape(24.dp), colors = FilterChipDefaults.filterChipColors(containerColor = Color.LightGray.copy(0.2f), labelColor = Color.Gray, selectedContainerColor = Color(0xFFCC1337), selectedLabelColor = Color.White)) }
            }
        }
        // Five grey placeholder rows appear only while loading with no results yet. If loading
        // starts while results exist, the old list stays visible instead.
        if (isLoading && casetas.isEmpty()) { LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(5) { Box(modifier = Modifier.fillMaxWidth().height(80.dp).clip(RoundedCornerShape(24.dp)).background(Color.LightGray.copy(0.2f))) } } } 
        else if (casetas.isEmpty()) { 
            // Reached when the filtered list is empty and the loading case above did not apply,
            // whether the filters matched nothing or no data arrived.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { 
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("🏮", fontSize = 50.sp)
                    Text(text = "No hemos encontrado esa caseta.\n¡Prueba con otro nombre!", modifier = Modifier.padding(20.dp), color = Color.Gray, textAlign = TextAlign.Center)
                } 
            } 
        } 
        else {
            // Banners are collected only inside this branch, so they are not observed while the
            // skeleton or the empty message is shown.
            val banners by vm.bannersActivos.collectAsStateWithLifecycle()
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by id, which must be unique within casetas for the lazy list. The
                // key keeps each row attached to its booth when filtering reorders items.
                itemsIndexed(casetas, key = { _, it -> it.id }) { index, c ->
                    val isFavorito = favoritos.contains(c.nombre)

                    // ESTRATEGIA DE BURBUJA/BANNERS:
                    // Se muestran en posiciones que son potencias de 2 (1, 2, 4, 8, 16...)
                        if (tocaMostrarBanner(index)) {
                            // With no active banners nothing is inserted, and this guard also
                            // keeps the modulo below from dividing by zero.
                            if (banners.isNotEmpty()) {
                                // Here index is a power of two, so its trailing zero bits equal
                                // its base-2 logarithm, and each doubling moves on to the next
                                // banner. With 3 banners, index 1 gives 0, 2 gives 1, 4 gives 2,
                                // and 8 gives 3 % 3 = 0, cycling back to the first.
                                val bannerIndex = if (index > 0) index.countTrailingZeroBits() % banners.size else 0
                                // The banner is emitted inside the same lazy item as the card,
                                // before it, so it scrolls together with that booth's row.
                                BannerPatrocinadorView(banner = banners[bannerIndex])
                            }
                        }

                        // The map callback passes the current location, which is null until one
                        // arrives. Check-in sends only the booth name.
                        CasetaCardView(
                        caseta = c, miUbicacion = location, isFavorito = isFavorito, estaAutenticado = autenticado,
                        onToqueMapa = { vm.irAlMapa(c, location) },
                        onToqueCorazon = { vm.toggleFavorito(context, c) },
                        onToqueFichar = { vm.hacerCheckIn(c.nombre) },
                        onToqueCompartir = {
                            val esHombre = c.nombre.contains("Derby")
                            val sexo = if (esHombre) "HOMBRE" else "MUJER"
                            val mensaje = "¡He conseguido mi ENTRADA de $sexo para la ${c.nombre}! 🎗️\n\n" +
                                         "¡Apúntate tú también con Tu Caseta App! 🎪\n" +
                                         "https://play.google.com/store/apps/details?id=${context.packageName}"
                            
                            val intent = Intent(Intent.ACTION_SEND).apply { 
                                // A plain-text type lets any text-sharing app receive the message.
                                // The message says HOMBRE when the name contains "Derby"
                                // (case-sensitive) and MUJER otherwise, and it links to the store
                                // page for this app's package name.
                                type = "text/plain"
                                // The intent is wrapped in a chooser before starting, so the user
                                // picks the target app on each share.
                                putExtra(Intent.EXTRA_TEXT, mensaje) 
                            }
                            context.startActivity(Intent.createChooser(intent, "Compartir con amigos"))
                        }
                    )
                }
            }
        }
    }
}

/**
 * Draws one booth purely from its arguments and keeps no state of its own; every action goes out
 * through the four callbacks.
 */
@Composable fun CasetaCardView(caseta: Caseta, miUbicacion: Location?, isFavorito: Boolean, estaAutenticado: Boolean, onToqueMapa: () -> Unit, onToqueCorazon: () -> Unit, onToqueFichar: () -> Unit, onToqueCompartir: () -> Unit) {
    val haptics = LocalHapticFeedback.current
    
    // Tapping the card outside its icon buttons gives haptic feedback and then runs the map
    // callback for this booth.
    Card(
        onClick = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); onToqueMapa() },
        modifier = Modifier.fillMaxWidth().shadow(12.dp, RoundedCornerShape(24.dp), spotColor = Color.Black.copy(0.02f), ambientColor = Color.Black.copy(0.04f)),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // Box stacks its children in order, so the two corner images are drawn first as background
        // and the content row sits on top of them.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Public booths use the red artwork and the rest use the green. This matches the red
            // or green number badge below.
            Image(
                painter = painterResource(id = if (caseta.publica) R.drawable.rojo_izquierda else R.drawable.verde_izquierda),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopStart).height(80.dp),
                contentScale = ContentScale.FillHeight
            )
            // Mirrors the left image on the top-right corner; both are fixed at 80dp height and
            // scaled to fill it.
            Image(
                painter = painterResource(id = if (caseta.publica) R.drawable.rojo_derecha else R.drawable.verde_derecha),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).height(80.dp),
                contentScale = ContentScale.FillHeight
            )
            Row(modifier = Modifier.padding(12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The circular badge shows the booth number, and its colour follows publica in the
                // same way as the corner images.
                Box(modifier = Modifier.size(48.dp).clip(CircleShape).background(if (caseta.publica) Color(0xFFCC1337) else Color(0xFF2E7D32)), contentAlignment = Alignment.Center) { 
                    Text(text = caseta.numero.toString(), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black) 
                }
                // Weight 1 gives the text column all the width left after the badge and buttons.
                // Long names wrap to two lines and then end in an ellipsis rather than pushing the
                // buttons off the card.
                Column(modifier = Modifier.weight(1.0f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = caseta.nombre, 
                        fontSize = 16.sp, 
                        fontWeight = FontWeight.ExtraBold, 
                        overflow = TextOverflow.Ellipsis, 
                        maxLines = 2
                    )
                    // Shows the street in capitals followed by the number, so calle "Real" with
                    // numero 12 reads "REAL 12".
                    Text(text = "${caseta.calle.uppercase()} ${caseta.numero}", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    if (caseta.publica) { Text(text = "ENTRADA LIBRE", color = Color(0xFFCC1337), fontSize = 10.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 2.dp)) }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { 
                    IconButton(onClick = onToqueCompartir) { Icon(imageVector = Icons.Filled.Share, contentDescription = "Compartir") }
                    // The check-in button appears only for authenticated users, while share and
                    // favourite are always shown.
                    if (estaAutenticado) { IconButton(onClick = onToqueFichar) { Icon(imageVector = Icons.Filled.CheckCircle, contentDescription = "Fichar") } }
                    // Shows a filled red heart when the booth is a favourite and a grey outline
                    // otherwise.
                    IconButton(onClick = onToqueCorazon) { Icon(imageVector = if (isFavorito) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = "Favorito", tint = if (isFavorito) Color(0xFFCC1337) else Color.Gray) }
                }
            }
        }
    }
}

/**
 * index and (index - 1) clears the lowest set bit, leaving zero only when a single bit was set.
 * For 8, 1000 and 0111 gives 0, so the result is true; for 6, 110 and 101 gives 100, so it is
 * false. The index > 0 check is needed because 0 and -1 is also 0, so row 0 never gets a banner.
 */
fun tocaMostrarBanner(index: Int): Boolean = index > 0 && (index and (index - 1)) == 0
