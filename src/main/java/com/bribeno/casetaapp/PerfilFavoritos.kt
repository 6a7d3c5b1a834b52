/*
 * Serializable holder for an optional casetas_favoritas string list, defaulting to null when
 * absent.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class PerfilFavoritos(
    val casetas_favoritas: List<String>? = null
)
