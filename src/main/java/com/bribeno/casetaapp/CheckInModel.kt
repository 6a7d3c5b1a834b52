/*
 * Serializable record whose four fields are all strings; perfiles has a null default, so
 * kotlinx.serialization accepts input that omits it.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class CheckInModel(
    val id: String,
    val usuario_id: String,
    val caseta_nombre: String,
    val fecha: String,
    val perfiles: PerfilCheckIn? = null
)
