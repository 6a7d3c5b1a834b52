/*
 * Serializable message whose id and fecha default to a random UUID and the current epoch
 * milliseconds.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class MensajeEfimero(
    val id: String = java.util.UUID.randomUUID().toString(),
    val remitente: String,
    val texto: String,
    val fecha: Long = System.currentTimeMillis()
)
