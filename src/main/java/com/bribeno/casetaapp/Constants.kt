/*
 * Holds shared constants: one map coordinate and a fixed, ordered list of street names.
 */
package com.bribeno.casetaapp

import com.google.android.gms.maps.model.LatLng

object Constants {
    /**
     * LatLng takes latitude first, then longitude.
     */
    val coordFeria = LatLng(37.3697, -5.9999)

    /**
     * Index 0 is the catch-all entry "Todas las calles", so the actual street names start at index
     * 1.
     */
    val calles = listOf(
        "Todas las calles",
        "Antonio Bienvenida",
        "Ignacio Sánchez Mejías",
        "Pepe Hillo",
        "Juan Belmonte",
        "Pascual Márquez",
        "Curro Romero",
        "Manolo Vázquez",
        "Pepe Luis Vázquez",
        "Rafael Gómez Ortega",
        "Ricardo Torres (Bombita)",
        "Costillares",
        "Espartero",
        "Joselito el Gallo",
        "Chicuelo",
        "Gitanillo de Triana"
    )
}
