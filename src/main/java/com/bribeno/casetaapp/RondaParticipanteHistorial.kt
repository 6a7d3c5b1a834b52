package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

// Una participación en una ronda, tal como la leen las selects de CuentasManager.
@Serializable
data class RondaParticipanteHistorial(
    val ronda_id: String? = null,
    val usuario_id: String? = null,
    val ha_pagado: Double? = null,
    val tiene_que_pagar: Double? = null
)
