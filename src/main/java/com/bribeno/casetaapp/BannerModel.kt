/*
 * Holds one banner's data as a serializable record in which only id is required; every other field
 * defaults to null except activo, which defaults to true.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, input that omits a defaulted field gets its default, but input
 * without id fails to decode.
 */
@Serializable
data class BannerModel(
    val id: String,
    val nombre_interno: String? = null,
    val icono: String? = null,
    val imagen_url: String? = null,
    val tagline: String? = null,
    val tipo_producto: String? = null,
    val titulo: String? = null,
    val resumen: String? = null,
    val texto_legal: String? = null,
    val url_string: String? = null,
    val color_fondo: String? = null,
    val color_texto: String? = null,
    val activo: Boolean = true
)
