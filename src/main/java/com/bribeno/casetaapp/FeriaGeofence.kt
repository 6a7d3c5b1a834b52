/*
 * Decides whether a LatLng lies inside a fixed polygon using the even-odd ray-casting rule. The
 * read-only vertex list is the only state. The check walks each edge once and treats longitude as
 * x and latitude as y on a flat plane.
 */
package com.bribeno.casetaapp

import com.google.android.gms.maps.model.LatLng

object FeriaGeofence {
    // Polígono cerrado (geofence) que delimita el real de la feria
    val limiteDelReal = listOf(
        LatLng(37.3716163521080600,-5.9956245099228910),
        LatLng(37.3715109240144700,-5.9959277358659335),
        LatLng(37.3714205569594500,-5.9963730989704230),
        LatLng(37.3713904345835740,-5.9968089862632040),
        LatLng(37.3713753733914000,-5.9978608012537790),
        LatLng(37.3713301897955600,-5.9998033424517420),
        LatLng(37.3712548837427800,-6.0018501175682960),
        LatLng(37.3712624143510500,-6.0027597953974805),
        LatLng(37.3713151285912800,-6.0033378198516520),
        LatLng(37.3714356181431400,-6.0042759251128360),
        LatLng(37.3689806053249800,-6.0047781430812390),
        LatLng(37.3687019638242360,-6.0029966906656970),
        LatLng(37.3679112187950150,-5.9979839867933150),
        LatLng(37.3678961569043400,-5.9966573732916690),
        LatLng(37.3678810950100500,-5.9953023323587615),
        LatLng(37.3709385974941000,-5.9952739049260515),
        LatLng(37.3716163521080600,-5.9956245099228910)
    )

    // Funcion para saber si estás dentro del poligono de coordenadas definido por 'limiteDelReal' (ray casting)
    fun estaEnElReal(coordenada: LatLng): Boolean {

        val puntos = limiteDelReal
        val numPuntos = puntos.size
        val x = coordenada.longitude
        val y = coordenada.latitude
        var dentro = false

        // j starts at the last vertex, so the first pass tests the closing edge from the last
        // point to the first. Here that edge has zero length because the list repeats its first
        // point, and the straddle test rejects it since yi equals yj.
        var j = numPuntos - 1
        for (i in 0 until numPuntos) {
            val xi = puntos[i].longitude
            val yi = puntos[i].latitude
            val xj = puntos[j].longitude
            val yj = puntos[j].latitude

            // An edge only counts if it straddles the point's latitude, with one end strictly
            // above it and the other not. This also excludes horizontal edges, so the division by
            // (yj - yi) never divides by zero. The right-hand part computes the longitude where
            // the edge crosses that latitude. For example, an edge from (-6.0, 37.0) to (-5.9,
            // 37.2) with a point at latitude 37.1 gives -6.0 + 0.1 * 0.1 / 0.2 = -5.95, so a point
            // at longitude -5.97 counts the crossing.
            val intersecta = ((yi > y) != (yj > y)) &&
                    (x < (xj - xi) * (y - yi) / (yj - yi) + xi)

            if (intersecta) {
                // Each crossing flips the flag, so an odd count means inside. Points lying exactly
                // on an edge get no special handling.
                dentro = !dentro
            }
            j = i
        }

        return dentro
    }
}
