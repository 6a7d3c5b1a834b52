package com.bribeno.casetaapp

/**
 * Returns null for every item, whatever its value.
 */
internal object HistorialBoteNoKey : (Any?) -> Void? { override fun invoke(item: Any?): Void? = null }
