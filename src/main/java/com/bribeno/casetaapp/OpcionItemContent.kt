/*
 * Draws one string option as a rounded clickable chip, selected when it is in the shared
 * conceptosSeleccionados set. A click gives haptic feedback, clears focus and toggles the string
 * in that set, and writing a new set recomposes chips that read it.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each item must be a String or the cast throws. The click lambda is remembered with seleccionado
 * as a key, so it is rebuilt after each toggle; without that it would keep the old flag and repeat
 * the same add or remove.
 */
internal class OpcionItemContent(private val items: List<*>, private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback, private val focusManager: androidx.compose.ui.focus.FocusManager, private val conceptosSeleccionados: MutableState<Set<String>>) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) { val s = items[index] as String; val seleccionado = s in conceptosSeleccionados.value; val onClick = remember(haptic, focusManager, seleccionado, s) { { haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove); focusManager.clearFocus(); conceptosSeleccionados.value = if (seleccionado) conceptosSeleccionados.value - s else conceptosSeleccionados.value + s } }; Surface(onClick = onClick, shape = RoundedCornerShape(24.dp), color = if (seleccionado) Color(0xFF2196F3) else MaterialTheme.colorScheme.surfaceVariant) { Text(text = s, modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), color = if (seleccionado) Color.White else Color.Black) } } }
