package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

/**
 * A GeoJSON LineString: each coordinate is [lon, lat].
 */
@Serializable
data class Geometry(val type: String? = null, val coordinates: List<List<Double>>)
