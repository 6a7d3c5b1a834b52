package com.bribeno.casetaapp

/** Maps a list index to the content type of the item at that index. */
class BuscadorItemContentTypeLookup<T>(private val contentType: (item: T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    /**
     * Unlike the key lookup, this may return null for an item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
