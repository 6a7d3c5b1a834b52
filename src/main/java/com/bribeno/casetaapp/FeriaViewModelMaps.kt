/*
 * Extension functions on FeriaViewModel that feed its map state. They load street geometry from a
 * bundled GeoJSON resource and services from a Supabase table, select a friend or booth and switch
 * to the map tab, and filter or sort services. Both loaders run in viewModelScope and only print
 * failures, so state keeps its previous value on error.
 */
package com.bribeno.casetaapp

import android.content.Context
import android.location.Location
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

fun FeriaViewModel.cargarCallesDesdeJSON(context: Context) { viewModelScope.launch(Dispatchers.IO) {
try {
val inputStream = context.resources.openRawResource(R.raw.calles_feria)
val text = inputStream.bufferedReader().use { it.readText() }
// Uses the file-level json, which ignores unknown keys, so extra GeoJSON fields don't fail
// decoding.
val geo = json.decodeFromString<CalleGeoJSON>(text)
// GeoJSON guarda las coordenadas como [lon, lat]
val lista = geo.features.map { f ->
CalleEstructural(
nombre = f.properties.nombre,
puntos = f.geometry.coordinates.map { coord -> LatLng(coord[1], coord[0]) }
)
}
// Parsing runs on IO, but the state is assigned back on Main.
withContext(Dispatchers.Main) { _callesEstructurales.value = lista }
} catch (e: Exception) { println("❌ Error cargando JSON de calles: ${e.message}") }
}
}
fun FeriaViewModel.irAlMapaAmigo(amigo: Compadre, lastLocation: Location?) {
casetaSeleccionada.value = null // Limpiamos caseta si había una
compadreSeleccionado.value = amigo // <--- AQUÍ ACTUALIZAMOS EL STATE
selectedTab.value = 1 // Saltar a pestaña de mapa

// Without a known location the selection and tab switch still happen; only the route is skipped.
if (lastLocation != null) {
calcularRutaNativa(
origen = LatLng(lastLocation.latitude, lastLocation.longitude),
destino = LatLng(amigo.lat, amigo.lon)
)
}
}
fun FeriaViewModel.irACasetaAmigo(nombreCaseta: String, lastLocation: Location?) { // Encontramos la caseta por nombre y ejecutamos tu función de ir al mapa existente
// First booth with an exactly equal name wins; no match means nothing happens.
val caseta = casetas.value.find { it.nombre == nombreCaseta }
caseta?.let {
irAlMapa(it, lastLocation)
}
}
fun FeriaViewModel.centrarEnServicio(servicio: Servicio) { servicioSeleccionado.value = servicio }
fun FeriaViewModel.cargarServicios() { viewModelScope.launch { try { val result = SupabaseManager.client
.from("servicios_feria")
.select()
.decodeList<Servicio>()
_servicios.value = result
} catch (e: Exception) { println("❌ Error cargando servicios: ${e.message}") }
}
}
/**
 * A null filter yields an empty list, not every service; "salud" also matches emergencia and
 * asistencia.
 */
fun FeriaViewModel.getServiciosFiltrados(): List<Servicio> { val f = filtroServicio.value ?: return emptyList()
return if (f == "salud") servicios.value.filter { it.tipo == "salud" || it.tipo == "emergencia" || it.tipo == "asistencia" }
else servicios.value.filter { it.tipo == f }
}
/**
 * No location returns the list in its stored order.
 */
fun FeriaViewModel.serviciosOrdenadosPorCercania(ubicacionActual: Location?): List<Servicio> { if (ubicacionActual == null) return servicios.value
return servicios.value.sortedBy { servicio ->
val locServicio = Location("").apply {
latitude = servicio.lat
longitude = servicio.lon
}
// Sorts ascending by straight-line distance in meters; sortedBy keeps ties in original order.
ubicacionActual.distanceTo(locServicio)
}
}
@Suppress("UNUSED_PARAMETER")
fun FeriaViewModel.centrarEnMiUbicacion(userLocation: Location?) {
}
private val json = Json { ignoreUnknownKeys = true }
