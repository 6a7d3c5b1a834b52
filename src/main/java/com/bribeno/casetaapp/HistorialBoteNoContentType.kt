package com.bribeno.casetaapp

/**
 * Returns null for every item, whatever its value.
 */
internal object HistorialBoteNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
