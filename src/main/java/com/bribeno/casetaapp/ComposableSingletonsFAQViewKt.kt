/*
 * Holds the FAQ screen's fixed pieces as composable lambdas stored in vals of one singleton
 * object, so each lambda is built once and the same instance is handed to Compose on every
 * recomposition. The list lambdas take LazyItemScope as receiver so they can be passed directly as
 * the content of LazyListScope.item. lambdaContent, at the end, takes PaddingValues and lists them
 * in a fixed order: four bold headers, each followed by its FaqItem entries, with dividers between
 * sections and a spacer last. Its body reads the other vals only when composed, after the object
 * has finished initializing.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Singleton con los Composables estáticos de la pantalla de FAQ
object ComposableSingletonsFAQViewKt {

    // --- TÍTULO E ICONO DE CERRAR ---

    val lambdaTitle: @Composable () -> Unit = {
        Text("Ayuda y FAQ", fontWeight = FontWeight.Bold)
    }

    /**
     * This lambda only draws the icon, with "Cerrar" as its accessibility label. It has no click
     * handling of its own, so closing must be wired by whatever places it.
     */
    val lambdaCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar")
    }

    // --- LAMBDAS ESTÁTICAS PARA LA LISTA ---

    val lambdaRadarHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Sobre el Radar y el Mapa", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }

    /**
     * Each FaqItem call receives the question first and the answer second, both as literal
     * strings, so the screen shows exactly the text written here.
     */
    val lambdaRadarItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Por qué no veo a mis compadres en el mapa?", "Para ver a un compadre, ambos debéis haberos añadido mutuamente usando vuestros Códigos de Compadre en la pestaña 'Perfil'. Además, necesitan tener la app abierta o haber 'fichado' en una caseta.")
    }

    /**
     * Only describes the manual 'Ubicarte' feature in text; nothing in this object links to that
     * feature.
     */
    val lambdaUbicarteItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Para qué sirve 'Ubicarte' en una caseta?", "El GPS suele fallar. Al ubicarte manualmente en una caseta, fijas tu posición exacta. Así tus compadres sabrán dónde estás aunque te quedes sin cobertura.")
    }

    /**
     * Refers to a mode and a warning label by their on-screen names, so this text must change if
     * those labels are renamed elsewhere.
     */
    val lambdaHayJaleoItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Qué significa el aviso '¡HAY JALEO!'?", "Si un compadre activa el modo 'Grupito en mi caseta', significa que hay ambiente y te está invitando a unirte.")
    }

    /**
     * The limit of 15 appears only inside the answer text; nothing here enforces or reads that
     * number.
     */
    val lambdaLimitItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Por qué hay un límite de 15 compadres?", "El 'compadre' es tu compañero de batalla, no una excursión. Limitar el radar garantiza que la app vaya rapidísima sin fundirte la batería.")
    }

    /**
     * The three divider lambdas are identical but kept as separate vals, each used exactly once in
     * lambdaContent.
     */
    val lambdaDivider1: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    /**
     * Every section header uses the same style, primary colour and bold, so a style change here
     * should be repeated in the other three headers to keep them consistent.
     */
    val lambdaChatHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Chat de Compadres", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }

    /**
     * States that messages vanish when the app closes; this object only shows that claim as text.
     */
    val lambdaChatItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Cómo funciona el chat efímero?", "Los mensajes solo duran mientras la app está abierta. Cuando cierras la app, desaparecen. ¡Lo que se dice en la Feria, se queda en la Feria!")
    }

    /**
     * Pairs with the item above as the second and last entry of the chat section.
     */
    val lambdaChatNotifItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Por qué no me llegan notificaciones del chat?", "Para no fundir la batería, el chat solo funciona en tiempo real mientras tienes la app abierta.")
    }

    /**
     * Separates the chat section from the privacy section.
     */
    val lambdaDivider2: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    /**
     * Starts the third section, which holds two items.
     */
    val lambdaPrivacyHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Privacidad y Batería", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }

    /**
     * Recommends the 'Ubicarte' button, tying this answer to the item in the first section.
     */
    val lambdaBatteryItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Consume mucha batería el radar?", "Está optimizada, pero te recomendamos cerrar el mapa cuando estés bailando y usar el botón de 'Ubicarte' para fijar tu posición sin gastar batería.")
    }

    /**
     * Last item of the privacy section, placed just before the third divider.
     */
    val lambdaWhoSeesItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Quién puede ver dónde estoy?", "Solo los compadres que hayas aceptado con tu Código. Nadie más. Lo que pasa en el Real, se queda en el Real.")
    }

    /**
     * Separates the privacy section from the last section, about El Bote.
     */
    val lambdaDivider3: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    /**
     * Starts the last section, which has only one item.
     */
    val lambdaBoteHeader: @Composable LazyItemScope.() -> Unit = {
        Text("Sobre El Bote y las Rondas", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }

    /**
     * Describes the debt calculation in text only; no calculation happens in this object.
     */
    val lambdaBoteItem: @Composable LazyItemScope.() -> Unit = {
        FaqItem("¿Cómo funciona El Bote?", "Cuando alguien pague una ronda, apúntala indicando el total y quiénes han participado. La app calculará automáticamente quién debe dinero a quién.")
    }

    /**
     * Adds empty room after the final item. With the list's 16 dp spacing before it, the gap under
     * the El Bote item is 16 + 40 = 56 dp, plus the bottom of the padding passed in.
     */
    val lambdaSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(40.dp))
    }

    // Contenido de la pantalla: lista con los items estáticos de arriba
    val lambdaContent: @Composable (PaddingValues) -> Unit = { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = {
                item(content = lambdaRadarHeader)
                item(content = lambdaRadarItem)
                item(content = lambdaUbicarteItem)
                item(content = lambdaHayJaleoItem)
                item(content = lambdaLimitItem)

                item(content = lambdaDivider1)

                item(content = lambdaChatHeader)
                item(content = lambdaChatItem)
                item(content = lambdaChatNotifItem)

                item(content = lambdaDivider2)

                item(content = lambdaPrivacyHeader)
                item(content = lambdaBatteryItem)
                item(content = lambdaWhoSeesItem)

                item(content = lambdaDivider3)

                item(content = lambdaBoteHeader)
                item(content = lambdaBoteItem)

                item(content = lambdaSpacer)
            }
        )
    }
}
