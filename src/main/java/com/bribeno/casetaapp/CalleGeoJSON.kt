/*
 * Decodes a collection with an optional type and a feature list.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

/**
 * Input may omit type; features has no default, so it is required.
 */
@Serializable
data class CalleGeoJSON(
    val type: String? = null,
    val features: List<Feature>
)
