/*
 * Holds fixed Compose slot contents: prompt texts, a euro prefix, headers and icons. As top-level
 * vals, each lambda is created once and the same instance is passed on every recomposition.
 * Receiver types restrict where a lambda fits: RowScope ones need Row-scoped slots and
 * LazyItemScope ones need lazy list items.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Empty slot content
internal val lambdaEmpty: @Composable () -> Unit = {
}

internal val lambdaManualPlaceholder: @Composable () -> Unit = {
    Text("O añade algo manual...")
}

/**
 * The trailing space keeps the euro sign apart from the typed amount.
 */
internal val lambdaEuroPrefix: @Composable () -> Unit = {
    Text(text = "€ ")
}

/**
 * A null contentDescription makes accessibility services skip the icon.
 */
internal val lambdaRemoveIcon: @Composable () -> Unit = {
    Icon(Icons.Default.RemoveCircle, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color.Red)
}

/**
 * Same 32dp size as the remove icon; 0xFF is the alpha byte, making the green fully opaque.
 */
internal val lambdaAddIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AddCircle, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color(0xFF4CAF50))
}

internal val lambdaApuntarRondaLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Apuntar Ronda", fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

internal val lambdaHistorialHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "HISTORIAL DE RONDAS", color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * fillMaxWidth is needed so TextAlign.Center centres the text across the whole row, not just its
 * own width.
 */
internal val lambdaHistorialEmpty: @Composable LazyItemScope.() -> Unit = {
    Text(text = "No hay movimientos", modifier = Modifier.fillMaxWidth(), color = Color.Gray, textAlign = TextAlign.Center)
}

/**
 * Unlike the add and remove icons, this one has a description, so screen readers announce it.
 */
internal val lambdaDeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, contentDescription = "Borrar Ronda", modifier = Modifier.size(20.dp), tint = Color.Red)
}
