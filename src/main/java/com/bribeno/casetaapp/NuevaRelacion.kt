/*
 * Serializable pair of usuario_id and amigo_id, both required non-null strings.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class NuevaRelacion(
    val usuario_id: String,
    val amigo_id: String
)
