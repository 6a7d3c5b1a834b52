/*
 * Draws the card for one entry of a lazy list: Content reads the Caseta at the given index from
 * items, shows its numero in a fixed column beside its nombre, and hands the nombre to
 * onSeleccionar when the card is clicked.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Renders one caseta row of the search list; clicking it selects the caseta by name. */
class BuscadorItemContent(
    val items: List<Caseta>,
    val onSeleccionar: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items; an index past the end throws IndexOutOfBoundsException.
        val caseta = items[index]
        // Keyed on both onSeleccionar and caseta, so the click lambda is rebuilt only when either
        // changes and recompositions reuse it.
        val onClick = remember(onSeleccionar, caseta) { { onSeleccionar(caseta.nombre) } }
        Card(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The fixed 40dp width lines the numbers up in one column across rows.
                Text(
                    text = caseta.numero.toString(),
                    modifier = Modifier.width(40.dp),
                    color = Color.Red,
                    fontWeight = FontWeight.Black
                )
                // weight(1f) gives the name all width left after the number column.
                Text(
                    text = caseta.nombre,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
