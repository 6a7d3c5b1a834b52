/*
 * Suspends while the map camera pans to the compadre's lat and lon over 800 milliseconds, with
 * zoom unchanged.
 */
package com.bribeno.casetaapp

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun animarCamaraACompadre(cameraState: CameraPositionState, compadre: Compadre) {
    val update = CameraUpdateFactory.newLatLng(LatLng(compadre.lat, compadre.lon))
    cameraState.animate(update, 800)
}
