/*
 * Merges a realtime row update into the view model's in-memory compadre list, or reloads the whole
 * radar list when the row's id is not in it. Each field that is missing or has the wrong type in
 * the record keeps its old value. Two transitions also raise notices: a newly changed "En: "
 * status fires a check-in notice and reloads check-ins, and the grupito flag turning on fires a
 * grupito notice.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

suspend fun actualizarCompadre(model: FeriaViewModel, record: JsonObject, recordId: String) {
    // The edits go to a copy, so the state gets the new list in a single assignment at the end.
    val listaActual = model._misCompadres.value.toMutableList()
    val index = listaActual.indexOfFirst { it.id == recordId }
    
    if (index != -1) {
        val compadreOld = listaActual[index]
        val newLat = record["lat"]?.jsonPrimitive?.doubleOrNull ?: compadreOld.lat
        val newLon = record["lon"]?.jsonPrimitive?.doubleOrNull ?: compadreOld.lon
        val newGrupito = record["mi_grupito"]?.jsonPrimitive?.booleanOrNull ?: compadreOld.modoGrupito
        val newEstado = record["estado"]?.jsonPrimitive?.contentOrNull ?: compadreOld.estado
        val newAvatar = record["avatar"]?.jsonPrimitive?.contentOrNull ?: compadreOld.avatar

        
        // --- Detector de Fichaje Activo ---
        if (newEstado != compadreOld.estado && newEstado.startsWith("En: ")) {
            // Example: "En: Caseta 5 " becomes "Caseta 5".
            val casetaRaw = newEstado.replace("En: ", "").trim()
            val nombreCompadreActualizado = record["nombre"]?.jsonPrimitive?.contentOrNull ?: compadreOld.nombre
            
            // Disparamos la notificación táctica
            model.lanzarAvisoFichaje(nombreCompadreActualizado, casetaRaw)

            // Recargamos el tablón de check-ins
            model.cargarCheckIns()
        }
        // -----------------------------------------

        // Aviso cuando el compadre activa el grupito:
        if (newGrupito && !compadreOld.modoGrupito) {
            val nombreCompadre = record["nombre"]?.jsonPrimitive?.contentOrNull ?: compadreOld.nombre
            val casetaCompadre = record["mi_caseta"]?.jsonPrimitive?.contentOrNull ?: "su caseta"
            model.lanzarAvisoGrupito(nombreCompadre, casetaCompadre, recordId)
        }
        
        // Guardamos el compadre actualizado
        listaActual[index] = compadreOld.copy(
            lat = newLat, lon = newLon, modoGrupito = newGrupito, estado = newEstado, avatar = newAvatar
        )
        model._misCompadres.value = listaActual
    } else {
        // An unknown id triggers a full reload instead of adding an entry built from partial data.
        model.cargarCompadresDelRadar()
    }
}
