/*
 * Serializable record pairing a required nombre with an optional tipo.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

/**
 * tipo defaults to null, so callers may omit it.
 */
@Serializable
data class Properties(val nombre: String, val tipo: String? = null)
