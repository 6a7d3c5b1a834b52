/*
 * Holds one compadre's mutable position, status and display settings.
 */
package com.bribeno.casetaapp

data class Compadre(
    val id: String,
    var nombre: String,
    var lat: Double,
    var lon: Double,
    var caseta: String?,
    var ultimaConexionText: String,
    var estado: String,
    var colorBordeHex: String,
    var modoGrupito: Boolean,
    var avatar: String
) {
    /**
     * Recomputed from colorBordeHex through toColor on each read, so hex changes show up
     * immediately.
     */
    val colorBorde get() = colorBordeHex.toColor()
}
