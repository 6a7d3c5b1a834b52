package com.bribeno.casetaapp

/**
 * Returns null for every item, whatever its value.
 */
internal object OpcionNoKey : (Any?) -> Void? { override fun invoke(item: Any?): Void? = null }
