/*
 * Raises a check-in notice and refreshes check-ins only for users already in the compadre list.
 */
package com.bribeno.casetaapp

suspend fun avisarFichaje(model: FeriaViewModel, caseta: String, userId: String) {
    val compadre = model._misCompadres.value.firstOrNull { it.id == userId }
    if (compadre != null) {
        
        model.lanzarAvisoFichaje(compadre.nombre, caseta)
        
        model.cargarCheckIns()
    }
}
