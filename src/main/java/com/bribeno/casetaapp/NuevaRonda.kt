/*
 * Serializable record of a creator id, concept, caseta and Double total; property names serve as
 * serialized keys as written.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class NuevaRonda(
    val creador_id: String,
    val concepto: String,
    val caseta: String,
    val total: Double
)
