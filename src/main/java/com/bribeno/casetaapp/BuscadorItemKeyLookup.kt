package com.bribeno.casetaapp

/** Maps a list index to the key of the item at that index. */
class BuscadorItemKeyLookup<T>(private val key: (item: T) -> Any, private val items: List<T>) : (Int) -> Any? {
    /**
     * The key is non-null by type; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
