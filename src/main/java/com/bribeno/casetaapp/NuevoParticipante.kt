/*
 * Serializable record linking ronda_id to usuario_id, with two Double amounts, ha_pagado and
 * tiene_que_pagar.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class NuevoParticipante(
    val ronda_id: String,
    val usuario_id: String,
    val ha_pagado: Double,
    val tiene_que_pagar: Double
)
