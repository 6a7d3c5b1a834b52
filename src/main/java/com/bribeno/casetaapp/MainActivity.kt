package com.bribeno.casetaapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bribeno.casetaapp.ui.theme.DondeEstaLaCasetaTheme
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapsSdkInitializedCallback

class MainActivity : ComponentActivity(), OnMapsSdkInitializedCallback {

    // El último intent recibido, observable para que un link nuevo vuelva a lanzar su efecto
    private var enlace by mutableStateOf<Intent?>(null)

    // Se ejecuta si la app ya estaba abierta (en memoria) y llega otro link
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Actualizamos el intent de la actividad
        setIntent(intent)
        enlace = intent
    }

    // 🚀 Se recibe cuando Google termina de arrancar el SDK de mapas
    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        when (renderer) {
            MapsInitializer.Renderer.LATEST -> println("🗺️ Maps SDK: Renderizador LATEST")
            MapsInitializer.Renderer.LEGACY -> println("🗺️ Maps SDK: Renderizador LEGACY (más estable)")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 🚀 Indicar a Google que arranque en modo LEGACY
        MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LEGACY, this)

        enableEdgeToEdge()
        enlace = intent

        setContent {
            DondeEstaLaCasetaTheme {
                val viewModel: FeriaViewModel = viewModel()

                // Si la app se abrió con un enlace que trae "codigo", se añade ese compadre
                LaunchedEffect(enlace) {
                    val codigoCompadre = enlace?.data?.getQueryParameter("codigo")
                    if (codigoCompadre != null) {
                        viewModel.nuevoAmigoCodigo.value = codigoCompadre
                        kotlinx.coroutines.delay(500)
                        viewModel.anadirCompadre()
                    }
                }

                // --- 🔥 LÓGICA DEL ANDÉN INTELIGENTE (CICLO DE VIDA) ---
                val locationManager = remember { LocationManager(this) }
                val lifecycleOwner = LocalLifecycleOwner.current

                DisposableEffect(lifecycleOwner) {
                    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                        when (event) {
                            androidx.lifecycle.Lifecycle.Event.ON_RESUME -> {
                                println("☀️ App en primer plano: Conectando radar...")
                                viewModel.conectarRealtime()
                                locationManager.startLocationUpdates() // Activar GPS
                            }
                            androidx.lifecycle.Lifecycle.Event.ON_PAUSE -> {
                                println("🌙 App al bolsillo: Desconectando radar para ahorrar...")
                                viewModel.desconectarRealtime()
                                locationManager.stopLocationUpdates() // Apagar GPS
                            }
                            else -> {}
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)

                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }

                SplashScreenView(viewModel, locationManager)
            }
        }
    }
}
