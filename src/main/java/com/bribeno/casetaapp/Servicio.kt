/*
 * Holds a serializable map service point and derives a LatLng and a Material icon from its fields,
 * recomputing both on every read.
 */
package com.bribeno.casetaapp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.DirectionsTransit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalAtm
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.LocalPlay
import androidx.compose.material.icons.filled.LocalTaxi
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.SmokingRooms
import androidx.compose.material.icons.filled.Wc
import androidx.compose.ui.graphics.vector.ImageVector

import com.google.android.gms.maps.model.LatLng

import kotlinx.serialization.Serializable

/**
 * Only the six constructor fields are serialized; the two getters have no backing field, so they
 * stay out of the encoded form.
 */
@Serializable
data class Servicio(
    val id: String,
    val nombre: String,
    val tipo: String,
    val descripcion: String? = null,
    val lat: Double,
    val lon: Double
) {
    // Propiedad calculada
    val coordinate: LatLng
        get() = LatLng(lat, lon)

    val iconoPersonalizado: ImageVector
        get() {
            val n = nombre.uppercase()
            val t = tipo.lowercase()
            // The first matching branch wins, and name keywords come before the type checks. So
            // "ESTANCO METRO" gives SmokingRooms, and substring matching lets "INFORMACIÓN" hit
            // "INFO".
            return when {
                n.contains("ESTANCO") -> Icons.Default.SmokingRooms
                n.contains("WC") || n.contains("SERVICIOS PÚBLICOS") -> Icons.Default.Wc
                n.contains("COSTURA") -> Icons.Default.ContentCut
                n.contains("CALLE DEL INFIERNO") -> Icons.Default.LocalPlay
                n.contains("METRO") -> Icons.Default.DirectionsTransit
                n.contains("TAXI") -> Icons.Default.LocalTaxi
                n.contains("INFO") -> Icons.Default.Info
                n.contains("CAJERO") -> Icons.Default.LocalAtm
                // The type is compared whole after lowercasing, so "Transporte" matches but
                // "transporte urbano" falls through to LocationOn.
                t == "transporte" -> Icons.Default.DirectionsBus
                t == "salud" || t == "emergencia" -> Icons.Default.LocalHospital
                else -> Icons.Default.LocationOn
            }
        }
}
