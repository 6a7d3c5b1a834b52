/*
 * Resets the pending friend code to an empty string.
 */
package com.bribeno.casetaapp

suspend fun clearNuevoAmigoCodigo(model: FeriaViewModel) {
    model.nuevoAmigoCodigo.value = ""
}
