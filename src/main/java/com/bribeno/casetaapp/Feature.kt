/*
 * Holds one record's properties and geometry, with serialization generated by
 * kotlinx.serialization.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

@Serializable
data class Feature(val properties: Properties, val geometry: Geometry)
