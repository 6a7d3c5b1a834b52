package com.bribeno.casetaapp

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/**
 * Starts the loads (onAppAppear) and asks for the location permission while the logo shows, then
 * shows the app.
 */
@Composable
fun SplashScreenView(vm: FeriaViewModel, locationManager: LocationManager) {
    val context = LocalContext.current
    var mostrandoSplash by remember { mutableStateOf(true) }
    val permisos = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { concedidos ->
        if (concedidos.values.any { it }) locationManager.startLocationUpdates()
    }

    LaunchedEffect(Unit) {
        vm.onAppAppear(context)
        permisos.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        delay(1500)
        mostrandoSplash = false
    }

    if (mostrandoSplash) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LogoFeriaView() }
    } else {
        ContentView(vm, locationManager)
    }
}
