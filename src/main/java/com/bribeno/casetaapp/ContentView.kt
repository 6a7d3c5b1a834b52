/*
 * Builds the app's root screen from FeriaViewModel state, collecting each flow with
 * collectAsStateWithLifecycle so every change recomposes the tree while the lifecycle is active. A
 * floating five-tab bar writes the chosen index straight into vm.selectedTab, and a Crossfade
 * swaps the tab screen to match. Above the tabs, a top column stacks up to three animated banners,
 * and maintenance or update screens cover everything when their flags are set. After the Scaffold
 * come flag-driven overlays and bottom sheets, and each closes itself by setting its own flag back
 * to false in the view model.
 */
package com.bribeno.casetaapp

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ContentView(vm: FeriaViewModel, locationManager: LocationManager) {
    // Only these locals are read during composition; click handlers write to the view model's
    // mutable flows, and the new values come back through these collections to trigger
    // recomposition.
    val selectedTab by vm.selectedTab.collectAsStateWithLifecycle()
    val isAuthenticated by vm.isAuthenticated.collectAsStateWithLifecycle()
    val esMayorEdad by vm.esMayorEdad.collectAsStateWithLifecycle()
    val verificandoEdad by vm.verificandoEdad.collectAsStateWithLifecycle()
    val mostrarAvisoGrupito by vm.mostrarAvisoGrupito.collectAsStateWithLifecycle()
    val avisoGrupitoTexto by vm.avisoGrupitoTexto.collectAsStateWithLifecycle()
    val mostrarAvisoFichaje by vm.mostrarAvisoFichaje.collectAsStateWithLifecycle()
    val avisoFichajeTexto by vm.avisoFichajeTexto.collectAsStateWithLifecycle()
    val mensajeAmigo by vm.mensajeAmigo.collectAsStateWithLifecycle()
    val mostrandoSevillanas by vm.mostrandoSevillanas.collectAsStateWithLifecycle()
    val mostrandoJuego by vm.mostrandoJuego.collectAsStateWithLifecycle()
    val mostrandoChat by vm.mostrandoChat.collectAsStateWithLifecycle()
    val mostrandoFAQ by vm.mostrandoFAQ.collectAsStateWithLifecycle()
    val mostrandoScanner by vm.mostrandoScanner.collectAsStateWithLifecycle()
    val miNombre by vm.miNombre.collectAsStateWithLifecycle()
    val appEnMantenimiento by vm.appEnMantenimiento.collectAsStateWithLifecycle()
    val mensajeMantenimiento by vm.mensajeMantenimiento.collectAsStateWithLifecycle()
    val requerirActualizacion by vm.requerirActualizacion.collectAsStateWithLifecycle()

    Scaffold(
        bottomBar = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp) // Margen inferior
                    .padding(horizontal = 16.dp), // Margen lateral
                contentAlignment = Alignment.BottomCenter
            ) {
                // Usamos Surface para replicar el aspecto "flotante" (cápsula redondeada)
                Surface(
                    modifier = Modifier
                        .height(64.dp)
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(32.dp), // Forma de cápsula
                    color = Color.White.copy(alpha = 0.85f), // Transparencia
                    shadowElevation = 12.dp, // Sombra elevada
                    tonalElevation = 0.dp
                ) {
                    // SpaceAround gives each of the five items equal space with half gaps at the
                    // ends. The bar is 64 dp tall plus a 24 dp bottom margin, 88 dp in all, which
                    // matches the bottom padding some tabs receive below.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Elementos de la barra de navegación
                        TabItem(0, R.drawable.silla_icon, "Casetas", selectedTab == 0) { vm.selectedTab.value = 0 }
                        TabItem(1, R.drawable.caseta_tab, "Mapa", selectedTab == 1) { vm.selectedTab.value = 1 }
                        TabItem(2, R.drawable.cata_tab, "Favoritos", selectedTab == 2) { vm.selectedTab.value = 2 }
                        TabItem(3, R.drawable.jamon_tab, "Cuentas", selectedTab == 3) { vm.selectedTab.value = 3 }
                        TabItem(4, R.drawable.perfil_tab, "Perfil", selectedTab == 4) { vm.selectedTab.value = 4 }
                    }
                }
            }
        }
    ) { innerPadding ->
        // Contenido Principal con Animación de transición
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Crossfade permite la transición suave entre índices
            Crossfade(
                targetState = selectedTab,
                animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
                label = "TransicionPestanas"
            ) { tabIndex ->
                when (tabIndex) {
                    // Only tabs 0 and 2 get 88 dp of bottom padding, so their content clears the
                    // floating bar. A selectedTab outside 0..4 matches no branch, and the
                    // Crossfade then shows nothing.
                    0 -> CasetasScreen(vm, locationManager, Modifier.padding(bottom = 88.dp))
                    1 -> MapTabView(vm, locationManager)
                    2 -> FavoritosTabView(vm, locationManager, Modifier.padding(bottom = 88.dp))
                    3 -> CuentasTabView(vm, locationManager)
                    4 -> PerfilScreen(vm, locationManager)
                }
            }

            // EL SEMÁFORO UNIFICADO: Gestiona todos los banners sin que se pisen entre sí
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter) // Se clava arriba del todo
                    .fillMaxWidth()
                    .zIndex(100f) // Para que flote por encima de todo
                    .statusBarsPadding() // Respeta la barra de batería del teléfono
                    .padding(top = 10.dp), // Margen generoso para que los bordes se vean
                verticalArrangement = Arrangement.spacedBy(10.dp), // Ajustando la separación vertical a 10dp
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 1. Señal de emergencia (Grupito)
                AnimatedVisibility(
                    visible = mostrarAvisoGrupito,
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {
                    // The text flow is nullable, so orEmpty turns null into an empty string. The
                    // close callback clears only the visibility flag and leaves the text
                    // untouched, so the exit animation still shows it.
                    AvisoGrupitoView(avisoGrupitoTexto.orEmpty()) { vm.mostrarAvisoGrupito.value = false }
                }

                // 2. Sistema de entradas (Fichajes)
                AnimatedVisibility(
                    visible = mostrarAvisoFichaje,
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {
                    // Unlike the group banner, this one gets no close callback, so it hides only
                    // when mostrarAvisoFichaje turns false; nothing in this view clears that flag.
                    MensajeFlotanteView(avisoFichajeTexto.orEmpty())
                }

                // 3. Atención a las amistades (Amigos)
                AnimatedVisibility(
                    visible = mensajeAmigo.isNotEmpty(),
                    enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                ) {
                    // Visibility follows the message itself: an empty string hides the banner, so
                    // emptying mensajeAmigo is what dismisses it.
                    MensajeFlotanteView(mensajeAmigo)
                }
            }
            // Pantallas de Bloqueo (Mantenimiento / Actualización)
            if (appEnMantenimiento) {
                // Drawn after the tabs and banners in the same Box, so it covers both, with
                // mensajeMantenimiento passed exactly as collected.
                PantallaBloqueoInformativa(
                    titulo = "¡UN MOMENTO, COMPADRE! 💃",
                    mensaje = mensajeMantenimiento,
                    icono = "🚧"
                )
            }
            // Placed after the maintenance screen, so if both flags are true the update screen is
            // drawn on top of it.
            if (requerirActualizacion) {
                // The context is read here during composition and captured by the click lambda,
                // because a composition local cannot be read inside a plain callback.
                val context = LocalContext.current
                // The button fires an ACTION_VIEW intent for the download address, so the system
                // chooses which installed app opens the link.
                PantallaBloqueoInformativa(
                    titulo = "NUEVA VERSIÓN DISPONIBLE",
                    mensaje = "Para no perderte en el Real, necesitas descargar la última actualización.",
                    icono = "🏮",
                    botonTexto = "DESCARGAR APK",
                    onBotonClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-downloads.example/download"))
                        context.startActivity(intent)
                    }
                )
            }
        }
    }

    // Overlays (Se mantienen fuera del Scaffold para que cubran toda la pantalla)
    if (isAuthenticated && !esMayorEdad && !verificandoEdad) {
        // Shown only to a signed-in user who is not confirmed as an adult, and kept hidden while
        // verificandoEdad is true so the form does not appear mid-check.
        VerificacionEdadView(vm)
    }

    // Each overlay from here on is drawn after the Scaffold and after the ones before it, so when
    // several flags are true the later one sits on top.
    if (mostrandoSevillanas) {
        SevillanasScreen(vm) { vm.mostrandoSevillanas.value = false }
    }

    if (mostrandoJuego) {
        JuegoGitanaView { vm.mostrandoJuego.value = false }
    }

    if (mostrandoChat) {
        // Para la hoja del chat usaremos ModalBottomSheet de Material 3
        ModalBottomSheet(onDismissRequest = { vm.mostrandoChat.value = false }) {
            // The chat receives the view model's chatEfimeroManager and the current miNombre, and
            // a change to the name recomposes it with the new value.
            ChatView(vm.chatEfimeroManager, miNombre)
        }
    }

    if (mostrandoFAQ) {
        FAQView { vm.mostrandoFAQ.value = false }
    }

    if (mostrandoScanner) {
        // The sheet's own dismiss and the scanner's onDismiss clear the same flag, so either path
        // closes the sheet.
        ModalBottomSheet(onDismissRequest = { vm.mostrandoScanner.value = false }) {
            // On a detected code the order matters: the code is stored in nuevoAmigoCodigo first,
            // so it is already in the view model's state when anadirCompadre runs, and the sheet
            // flag is cleared before that call.
            ScannerView(
                onDismiss = { vm.mostrandoScanner.value = false },
                onCodigoDetectado = { codigo ->
                    vm.nuevoAmigoCodigo.value = codigo
                    vm.mostrandoScanner.value = false
                    vm.anadirCompadre()
                }
            )
        }
    }
}

/**
 * Draws one bottom-bar entry as an icon above a label, both tinted the same color, and passes taps
 * to onClick.
 */
@Composable
fun TabItem(index: Int, iconRes: Int, label: String, isSelected: Boolean, onClick: () -> Unit) {
    val color = if (isSelected) Color(0xFFCC1337) else Color.Gray // Rojo Feria para el seleccionado
    // remember keeps one interaction source across recompositions, and it is passed explicitly
    // because this clickable overload with a null indication requires a source.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null, // Eliminar el efecto Ripple (círculo gris)
                onClick = onClick
            )
            .padding(horizontal = 8.dp), // Margen horizontal para separar los items
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // contentDescription repeats the label, so accessibility services announce the tab name
        // for the icon.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = color
        )
        // Bold weight gives selection a second cue besides color, and the small 10 sp size keeps
        // the label within the 64 dp bar under the 22 dp icon.
        Text(
            text = label,
            color = color,
            fontSize = 10.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
