/*
 * Reloads check-ins, centres the map on the booth whose name matches if one exists, and then
 * always shows the radar.
 */
package com.bribeno.casetaapp

internal class HacerCheckInBlock(
    private val model: FeriaViewModel,
    private val nombreCaseta: String
) {
    operator fun invoke() {
        model.cargarCheckIns()
        val caseta = model.casetas.value.find { it.nombre == nombreCaseta }
        if (caseta != null) {
            model.irAlMapa(caseta)
        }
        model.mostrarRadar.value = true
    }
}
