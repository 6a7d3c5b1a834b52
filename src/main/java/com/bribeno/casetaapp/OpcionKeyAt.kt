/*
 * Returns key for items[i]; an out-of-range index throws.
 */
package com.bribeno.casetaapp

internal class OpcionKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
