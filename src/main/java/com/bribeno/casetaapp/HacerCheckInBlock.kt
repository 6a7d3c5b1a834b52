package com.bribeno.casetaapp

internal class HacerCheckInBlock(
    private val thisHacerCheckIn: FeriaViewModel,
    private val nombreCaseta: String
) {
    operator fun invoke() {
        thisHacerCheckIn.cargarCheckIns()
        // If no caseta has that name the map stays put, but the radar is still shown.
        val caseta = thisHacerCheckIn.casetas.value.find { it.nombre == nombreCaseta }
        if (caseta != null) {
            thisHacerCheckIn.irAlMapa(caseta)
        }
        thisHacerCheckIn.mostrarRadar.value = true
    }
}
