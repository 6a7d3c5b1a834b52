/*
 * Serializable payload where only mi_grupito and es_mayor_edad lack defaults and must be supplied.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class MiCasetaPayload(
    val mi_caseta: String? = null,
    val mi_grupito: Boolean,
    val avatar: String? = null,
    val nombre: String? = null,
    val es_mayor_edad: Boolean
)
