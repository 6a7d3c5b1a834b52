/*
 * Serializable pair of usuario_id and caseta_nombre, without the id and fecha fields that
 * CheckInModel carries.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class CheckInInsert(
    val usuario_id: String,
    val caseta_nombre: String
)
