/*
 * Suspends while the map camera glides to the given fair centre over 800 milliseconds, keeping
 * current zoom, tilt and bearing.
 */
package com.bribeno.casetaapp

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun animarACentroFeria(cameraPositionState: CameraPositionState, centroFeria: LatLng) {
    val update = CameraUpdateFactory.newLatLng(centroFeria)
    cameraPositionState.animate(update, 800)
}
