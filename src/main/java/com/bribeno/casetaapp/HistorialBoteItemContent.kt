package com.bribeno.casetaapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Every item must be a RondaHistorial, or the cast throws ClassCastException; vm and cuentasManager
 * pass straight through.
 */
internal class HistorialBoteItemContent(private val items: List<*>, private val vm: FeriaViewModel, private val cuentasManager: CuentasManager) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(scope: LazyItemScope, index: Int) { val historial = items[index] as RondaHistorial; RondaCardItem(historial, vm, cuentasManager) } }
