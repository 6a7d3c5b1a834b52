/*
 * Serializable holder for an optional nombre and avatar; each defaults to null when absent.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class PerfilCheckIn(
    val nombre: String? = null,
    val avatar: String? = null
)
