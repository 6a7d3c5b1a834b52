/*
 * Builds an index-to-key lambda that looks up items[index] and passes both to key.
 */
package com.bribeno.casetaapp

fun CasetasItemKey(
    items: List<Caseta>,
    key: (Int, Caseta) -> Any
): (Int) -> Any = { index -> key(index, items[index]) }
