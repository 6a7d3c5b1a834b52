package com.bribeno.casetaapp

import android.content.Context
import android.location.Location
import android.location.LocationListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The device's GPS position through the framework's location service. Updates run only between
 * startLocationUpdates and stopLocationUpdates; without the location permission nothing is received.
 */
class LocationManager(context: Context) {
    private val servicio = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

    private val _lastLocation = MutableStateFlow<Location?>(null)
    val lastLocation: StateFlow<Location?> = _lastLocation.asStateFlow()

    private val listener = LocationListener { location -> _lastLocation.value = location }

    fun startLocationUpdates() {
        try {
            servicio.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)?.let { _lastLocation.value = it }
            servicio.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 2000L, 0f, listener)
        } catch (e: SecurityException) {
            println("⚠️ Sin permiso de ubicación: ${e.message}")
        }
    }

    fun stopLocationUpdates() {
        servicio.removeUpdates(listener)
    }
}
