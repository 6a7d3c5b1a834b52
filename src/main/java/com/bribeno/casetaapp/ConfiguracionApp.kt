/*
 * Plain settings holder decoded with kotlinx.serialization; limite_compadres has no default, so
 * input must supply it, while every other field falls back to the value shown here.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class ConfiguracionApp(
    val limite_compadres: Int,
    val version_casetas: Int? = null,
    val version_app: String? = "1.0.0",
    val force_update: Boolean = false,
    val mantenimiento: Boolean = false,
    val mensaje_mantenimiento: String? = "Estamos regando el albero..."
)
