package com.bribeno.casetaapp

import com.google.android.gms.maps.model.LatLng
import java.util.UUID

// Modelo para las calles estructurales.

data class CalleEstructural(
    val id: String = UUID.randomUUID().toString(), // Identificador único
    val nombre: String,                           // Nombre de la calle
    val puntos: List<LatLng>                      // Coordenadas de la calle
)
