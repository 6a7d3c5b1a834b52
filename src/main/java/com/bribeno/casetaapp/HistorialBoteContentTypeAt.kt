/*
 * Returns contentType for items[i]; an out-of-range index throws.
 */
package com.bribeno.casetaapp

internal class HistorialBoteContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
