/*
 * Animates the camera onto a device location at zoom 17, turned to its bearing, then passes that
 * location to the view model.
 */
package com.bribeno.casetaapp

import android.location.Location
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

suspend fun seguirUbicacion(
    location: Location,
    cameraPositionState: CameraPositionState,
    vm: FeriaViewModel
) {
    val cameraPosition = CameraPosition.Builder()
        .target(LatLng(location.latitude, location.longitude))
        .zoom(17f)
        .bearing(location.bearing)
        .build()

    val update = CameraUpdateFactory.newCameraPosition(cameraPosition)
    cameraPositionState.animate(update)
    // Reached only after animate returns, so the view model gets the location once the camera
    // animation ends.
    vm.actualizarUbicacionRealtime(location)
}
