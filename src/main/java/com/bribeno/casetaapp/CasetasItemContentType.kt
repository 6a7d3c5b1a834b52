/*
 * Returns null content type for every index after reading items[index], which throws when out of
 * range.
 */
package com.bribeno.casetaapp

fun CasetasItemContentType(items: List<Caseta>): (Int) -> Any? =
    { index ->
        items[index]
        null
    }
