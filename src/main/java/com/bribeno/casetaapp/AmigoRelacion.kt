/*
 * Holds a single amigo_id string; @Serializable makes the property name amigo_id the serialized
 * key.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class AmigoRelacion(
    val amigo_id: String
)
