/*
 * Holds a position and last-connection text for kotlinx serialization.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the format.
 */
@Serializable
data class UbicacionPayload(
    val lat: Double,
    val lon: Double,
    val ultima_conexion: String
)
