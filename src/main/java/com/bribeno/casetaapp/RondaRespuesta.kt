package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

// Fila devuelta al insertar una ronda.
@Serializable
data class RondaRespuesta(
    val id: String
)
