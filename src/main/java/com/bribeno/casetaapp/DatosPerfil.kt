/*
 * Holds one user profile as a serializable record in which every field is nullable and defaults to
 * null, so input missing any key still decodes.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class DatosPerfil(
    val id: String? = null,
    val nombre: String? = null,
    val es_mayor_edad: Boolean? = null,
    val mi_caseta: String? = null,
    val casetas_favoritas: List<String>? = null,
    val mi_grupito: Boolean? = null,
    val avatar: String? = null,
    val rebujitos: Int? = null,
    val es_premium: Boolean? = null,
    val codigo: String? = null,



    // Coordenadas
    val lat: Double? = null,
    val lon: Double? = null
)
