/*
 * Holds one serializable profile record with an id plus optional name, coordinates, connection and
 * avatar fields.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding requires it; any other absent key decodes as null.
 */
@Serializable
data class PerfilRadar(
    val id: String,
    val nombre: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val mi_caseta: String? = null,
    val ultima_conexion: String? = null,
    val mi_grupito: Boolean? = null,
    val avatar: String? = null
)
