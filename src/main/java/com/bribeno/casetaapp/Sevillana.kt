/*
 * Holds one entry of a title, four coplas and an estribillo, serializable with
 * kotlinx.serialization.
 */
package com.bribeno.casetaapp

import kotlinx.serialization.Serializable

/**
 * Only autor may be missing from decoded input, and it then becomes null.
 */
@Serializable
data class Sevillana(
    val id: Int,
    val titulo: String,
    val autor: String? = null,
    val copla_1: String,
    val copla_2: String,
    val copla_3: String,
    val copla_4: String,
    val estribillo: String
)
