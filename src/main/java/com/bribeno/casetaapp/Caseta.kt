package com.bribeno.casetaapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON nombre fills nombreRaw; nombre below isn't serialized and reruns limpiarHTML on every read.
 */
@Serializable
data class Caseta(
    val id: Int,
    @SerialName("nombre") internal val nombreRaw: String, // El campo crudo con etiquetas HTML
    val calle: String,
    val numero: Int,
    val lat: Double,
    val lon: Double,
    val publica: Boolean
) {
    // Propiedad derivada para obtener el nombre limpio sin afectar el contenido original
    val nombre: String
        get() = limpiarHTML(nombreRaw)
}
