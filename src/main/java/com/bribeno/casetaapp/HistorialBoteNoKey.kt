package com.bribeno.casetaapp

/**
 * Returns null for every item, whatever its value.
 */
private object HistorialBoteNoKey : (Any?) -> Void? { override fun invoke(item: Any?): Void? = null }
