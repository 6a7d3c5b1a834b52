/*
 * Shows a list of the view model's sevillanas and, once one is tapped, a scrolling lyric page for
 * that song. The list is collected from vm.sevillanas as lifecycle-aware state and loaded through
 * vm.cargarSevillanas on first composition if it is still empty. The chosen song lives in local
 * state: null means list mode, and non-null means detail mode. The detail page alternates four
 * numbered coplas with the shared chorus, drawn by CantaView and EstribilloView, which both turn "
 * / " separators into line breaks.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Switches between list and detail purely on `selected`. The back arrow resets it to null, while
 * the Cerrar button leaves the screen through the caller's onDismiss.
 */
@Composable
fun SevillanasScreen(
    vm: FeriaViewModel,
    onDismiss: () -> Unit
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates arriving in the background are picked up on return.
    val sevillanas by vm.sevillanas.collectAsStateWithLifecycle()
    // Held with remember rather than rememberSaveable, so it survives recomposition but not a
    // configuration change; a rotation returns to the list.
    var selected by remember { mutableStateOf<Sevillana?>(null) }

    // Keyed on Unit, so it runs once per entry into composition and reads the list's value at that
    // moment. A list that is already loaded is not fetched again.
    LaunchedEffect(Unit) {
        if (sevillanas.isEmpty()) vm.cargarSevillanas()
    }

    if (selected == null) {
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("CANCIONERO") },
                    actions = {
                        TextButton(onClick = onDismiss) { Text("Cerrar") }
                    }
                )
            }
        ) { padding ->
            if (sevillanas.isEmpty()) {
                // An empty list doubles as the loading signal, so if loading yields no songs this
                // spinner stays on screen.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Color(0xFFCC1337))
                        Spacer(Modifier.height(16.dp))
                        Text("Afinando las guitarras...", color = Color.Gray)
                    }
                }
            } else {
                // The Scaffold padding is applied here so the first row starts below the top bar.
                // The centred loading Box does not need it.
                LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
                    // This branch only runs while selected is null, so SevillanaItem always
                    // receives null here. Its callback sets selected, which flips the screen to
                    // the detail branch on the next recomposition.
                    items(sevillanas) { sevi ->
                        SevillanaItem(sevi, selected) { s ->
                            selected = s
                        }
                    }
                }
            }
        }
    } else {
        // `selected` is a delegated local var, so the compiler cannot smart-cast it; hence the
        // repeated `!!`. Each read happens in the same composition pass that found it non-null.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(selected!!.titulo, maxLines = 1) },
                    navigationIcon = {
                        IconButton(onClick = { selected = null }) {
                            // "Volver" is the icon's content description read by accessibility
                            // services.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
                        }
                    }
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // spacedBy already puts 24dp between children; this spacer adds extra room only
                // above the title.
                Spacer(Modifier.height(8.dp))
                
                Text(
                    text = selected!!.titulo,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Serif,
                    color = Color(0xFFCC1337),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                
                // The author line appears only when autor is non-null. An empty author still
                // renders as "Por ".
                selected!!.autor?.let {
                    Text("Por $it", fontSize = 14.sp, color = Color.Gray, fontStyle = FontStyle.Italic)
                }
                
                HorizontalDivider(modifier = Modifier.padding(horizontal = 32.dp))
                
                // SECUENCIA: 1E, 2E, 3E, 4E
                CantaView("PRIMERA", selected!!.copla_1)
                // The song carries a single estribillo field, so the same chorus text is repeated
                // after each of the four coplas.
                EstribilloView(selected!!.estribillo)
                
                CantaView("SEGUNDA", selected!!.copla_2)
                EstribilloView(selected!!.estribillo)
                
                CantaView("TERCERA", selected!!.copla_3)
                EstribilloView(selected!!.estribillo)
                
                CantaView("CUARTA", selected!!.copla_4)
                EstribilloView(selected!!.estribillo)
                
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

/**
 * Draws a numbered label pill above one verse. For example, "Ya vienen / las carretas" becomes two
 * centred lines. Only a slash with a space on both sides is split; "a/b" is left intact.
 */
@Composable
fun CantaView(numero: String, letra: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Background comes before padding, so the coloured shape covers the padded area.
        // CircleShape on a wider-than-tall box yields a stadium-shaped pill.
        Text(
            text = numero,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .background(Color.Blue, CircleShape)
                .padding(horizontal = 12.dp, vertical = 4.dp)
        )
        Text(
            text = letra.replace(" / ", "\n"),
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 16.dp),
            lineHeight = 26.sp
        )
    }
}

@Composable
fun EstribilloView(letra: String) {
    // One orange is used three ways below: a 10% alpha tint for the box, the solid label pill, and
    // the chorus text colour.
    val naranjaEtiqueta = Color(0xFFFFA500)
    // Modifier order matters here: the outer 16dp padding keeps the tinted box off the screen
    // edges, and the inner 16dp keeps the text off the box edges.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(naranjaEtiqueta.copy(alpha = 0.1f), RoundedCornerShape(15.dp))
            .padding(16.dp)
    ) {
        Text(
            text = "ESTRIBILLO",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .background(naranjaEtiqueta, CircleShape)
                .padding(horizontal = 12.dp, vertical = 4.dp)
        )
        // There is no horizontal padding here, unlike CantaView's verse text, because the
        // enclosing Column already insets it. Bold weight sets the chorus apart from the
        // Medium-weight coplas.
        Text(
            text = letra.replace(" / ", "\n"),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
            color = naranjaEtiqueta,
            lineHeight = 26.sp
        )
    }
}
