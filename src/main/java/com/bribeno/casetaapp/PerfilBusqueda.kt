/*
 * Serializable holder of one String id, its only serialized field.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class PerfilBusqueda(val id: String)
