package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

// Versión en historial.
@Serializable
data class RondaHistorial(
    val id: String,
    val concepto: String,
    val total: Double,
    val fecha: String? = null,
    val creador_id: String? = null,
    val nombre_creador: String? = null,
    val ronda_participantes: List<RondaParticipanteHistorial>? = null
)
