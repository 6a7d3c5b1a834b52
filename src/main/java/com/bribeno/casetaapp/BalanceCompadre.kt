/*
 * Plain data record pairing an id, nombre and avatar with a Double monto; equality compares all
 * four fields.
 */
package com.bribeno.casetaapp

data class BalanceCompadre(
    val id: String,
    val nombre: String,
    val avatar: String,
    val monto: Double
)
