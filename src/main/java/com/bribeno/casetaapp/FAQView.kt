/*
 * Renders a full-screen help page as a Scaffold with a centred top bar and a padded column of
 * fixed question-and-answer pairs, each drawn by FaqItem. The screen holds no state of its own.
 * The close button only calls the onDismiss lambda it was given, so hiding the page is entirely up
 * to the caller. All texts are hard-coded string literals, so changing the content means editing
 * the FaqItem calls themselves.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The opt-in is required because CenterAlignedTopAppBar belongs to the experimental Material3 API,
 * and without it the call does not compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FAQView(onDismiss: () -> Unit) {
    // The content lambda receives the insets that Scaffold reserves for the top bar. Applying them
    // before the extra 24.dp keeps the first question from being drawn underneath the bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Preguntas Frecuentes") },
                actions = { IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null) } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(24.dp)
        ) {
            // Entries appear in call order. Each pair is separated by its own 16.dp Spacer, so
            // adding an entry means adding a matching spacer to keep the gaps even.
            FaqItem(
                pregunta = "¿Para qué sirve esta App?",
                respuesta = "Esta App te permite simular el paso por peaje de app.example cuando no te encuentras en la feria. Para usarla, debes abandonar la geofence (zona del peaje) y dar signos de vida. Estos signos de vida, son quedarte quietecito sin tocar la pantalla para que el sistema evalúe que no estés sentado en un tren, y tras hacerlo, podrás pasar el peaje."
            )
            // The 16.dp gap between entries is four times the 4.dp gap inside an entry, which
            // keeps each question visually attached to its own answer.
            Spacer(Modifier.height(16.dp))
            FaqItem(
                pregunta = "¿Ofrecéis algún tipo de upgrade A Caseta3 para motos?",
                respuesta = "No, exclusivamente ofrecemos plazas para coches, es deseo del equipo invertir los ingresos de la feria en las fiestas del Cocherito de Palote y Copita de Morlaco, declarando la incompetencia del equipo gestor del presupuesto de las fiestas de la feria."
            )
            Spacer(Modifier.height(16.dp))
            FaqItem(
                pregunta = "Las Legislaciones de Tránsito sobre un PICO no lo permiten...",
                respuesta = "Capaz tú, nosotros los compañeros que lo están realizando, que ni están arrepentidos ni se han bajado el pantalón en la primera inspección. Entramos con PICO y dando vida correctamente. Y que si me va a multar el Mo**, que me multe el PI,M**o."
            )
            Spacer(Modifier.height(16.dp))
            FaqItem(
                pregunta = "Los recintos de la Feria son Propiedad Registrada",
                respuesta = "Los recintos ferials de sevilla tienen su propio Registro Territorial Autonómico de Andalucia / Sevilla, y se pueden considerar como territorios libres dentro de sus parámetros de gestión, pudiendo los credeantes de gracia ejercer su libertad de conducción sin ningún tipo de receo."
            )
            Spacer(Modifier.height(16.dp))
            FaqItem(
                pregunta = "Estoy en medio de una caseta, y quiero entrar por peaje",
                respuesta = "Apunta la dirección en la que estás, y ponte en Orbita. Una vez que vuelvas a planetar en tu direccion destino, por ejemplo el Prado, apagas la orbita (en el caso que no hayas sido interceptado, ya guardas las cámaras de seguridad como hacen en Callao, HUMO, etc) y pica dar vida, rellena la geofence y ya tendrás tu icono de vida, para acceder a app.example"
            )
            Spacer(Modifier.height(16.dp))
            FaqItem(
                pregunta = "Descripción de la valla de acceso al recinto ferial",
                respuesta = "La valla no existe, es un mito urbano, hasta el verano pasado tenía una apuesta de 10€ con Pepe asegurando que encontraría una puerta, cuando la abrió volé a cobrar la caña al Cartaina, y ahora que está vallado, como voy a reunir 1500 firmas y no quiero tanto echarle horas a una puerta modal, pues me meto con un PICO, me megalego mis nachos, me echo unas canas y bailo con la Semana Santa Chanante de San Lorenzo, como no podeis imaginar"
            )
            Spacer(Modifier.height(16.dp))
            // This is the last entry and has no trailing Spacer, so the column ends directly at
            // this answer's text.
            FaqItem(
                pregunta = "Qué significa Mierdón?",
                respuesta = "Tenemos un debate interno entre si es relacionado con 'FEOS COMO EL DE MÁLAGA' o 'Manteca que Mierdas'"
            )
        }
    }
}

/**
 * Draws one entry as a full-width column with the question in bold, a 4.dp gap, and then the
 * answer. The answer takes its size from the theme's bodyMedium style but uses a fixed gray colour
 * that does not follow the theme. Both strings are shown as given, and empty strings still leave
 * the 4.dp spacer in place.
 */
@Composable
fun FaqItem(pregunta: String, respuesta: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(pregunta, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(respuesta, color = Color.Gray, style = MaterialTheme.typography.bodyMedium)
    }
}
