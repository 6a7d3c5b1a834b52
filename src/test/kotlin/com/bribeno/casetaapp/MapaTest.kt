/*
 * Drives the app through Compose UI tests against rows seeded in SupabaseStub, checking caseta
 * search, the route on the map, the services filter and the radar. ConCompadresTest seeds Ana's
 * and Beto's profiles and a two-way friendship, signs Ana in, and waits until the view model has
 * her age, her compadres and the casetas, so anaConBeto must run before anything that reads
 * compadres. ubicar grants location permissions, cycles the activity through pause and resume, and
 * then feeds a GPS fix through the Robolectric location shadow. The tests read results from the
 * screen, from view-model state and from table rows.
 */
package com.bribeno.casetaapp

import android.Manifest
import android.location.Location
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import java.time.Instant
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.SupabaseStub

/** Ana signed in with her friend Beto; the device's position and the foreground as the activity gets them. */
abstract class ConCompadresTest : AppTest() {
    /**
     * Ids come from idDe, which is deterministic per email, so every test gets the same values.
     */
    val ana = idDe(ANA)
    val beto = idDe("beto@example.com")

    /**
     * extra runs last inside the builder, so any key it puts replaces the default written before
     * it; Beto's radar test uses this to turn mi_grupito on and set mi_caseta. codigo follows the
     * same rule as codigoDe: FER- plus the first eight id characters in upper case.
     */
    fun perfil(id: String, nombre: String, avatar: String, extra: JsonObjectBuilder.() -> Unit = {}) = SupabaseStub.insert("perfiles", buildJsonObject {
        put("id", id); put("codigo", "FER-" + id.take(8).uppercase()); put("nombre", nombre); put("avatar", avatar); put("es_mayor_edad", true)
        put("mi_caseta", "Ninguna"); put("mi_grupito", false); put("lat", 37.3697); put("lon", -5.9999); put("ultima_conexion", Instant.now().toString()); extra()
    })

    /**
     * Writes one row per direction, Ana to Beto and Beto to Ana, so the friendship exists from
     * either side.
     */
    fun amigos(a: String, b: String) = listOf(a to b, b to a).forEach { (x, y) ->
        SupabaseStub.insert("amigos", buildJsonObject { put("usuario_id", x); put("amigo_id", y) })
    }

    /**
     * this.beto is the id field, because inside this method the bare name beto is the lambda that
     * customises Beto's row. The wait holds until age is confirmed and compadres and casetas have
     * loaded, so later asserts don't race the first load.
     */
    fun anaConBeto(beto: JsonObjectBuilder.() -> Unit = {}) {
        perfil(ana, "Ana", "💃"); perfil(this.beto, "Beto", "🕺", beto); amigos(ana, this.beto)
        iniciarSesion()
        esperar { vm.esMayorEdad.value && vm.misCompadres.value.isNotEmpty() && vm.casetas.value.isNotEmpty() }
    }

    /** ON_PAUSE then ON_RESUME, as when the app comes back to the foreground. */
    fun primerPlano() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Lets work started by the resume settle before the caller goes on.
        compose.waitForIdle()
    }

    fun ubicar(lat: Double, lon: Double) {
        // Permissions are granted first, so the ON_RESUME that primerPlano delivers already sees
        // them.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        primerPlano()
        val lm = compose.activity.getSystemService(android.location.LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
        compose.waitForIdle()
    }

    /**
     * Throws NoSuchElementException if the id is not among the loaded compadres, so a missing
     * friend fails the test at once.
     */
    fun compadre(id: String) = vm.misCompadres.value.first { it.id == id }
    /**
     * Compares the column's string content. Rows without the column give null and are left out.
     */
    fun filas(tabla: String, col: String, valor: String) = SupabaseStub.rows(tabla).filter { it[col]?.jsonPrimitive?.content == valor }
}

class MapaTest : ConCompadresTest() {
    @Test
    fun unaCasetaSeAbreEnElMapaConSuRutaYLosServiciosSeFiltran() {
        esperar { vm.filteredCasetas.value.isNotEmpty() }
        // This fix lies inside the Real (the route test in ReglasMapaTest starts from the same
        // point), and it gives the route its start.
        ubicar(37.3690, -6.0032)
        // The short query ph12 matches Pepe Hillo 12 by street initials plus number, the rule
        // ReglasMapaTest checks, and that lists La Pañoleta.
        compose.onNodeWithText("Buscar caseta...").performTextInput("ph12")
        compose.onNodeWithText("La Pañoleta").performClick()
        esperar { vm.rutaDestino.value != null }
        // Choosing a caseta switches to tab 1 and draws a route with more than three points. Every
        // point lies in the Real, and the last one sits at the caseta's latitude.
        assertEquals(1, vm.selectedTab.value)
        val ruta = vm.rutaDestino.value!!
        assertTrue(ruta.size > 3 && ruta.all { FeriaGeofence.estaEnElReal(it) })
        assertEquals(37.3703, ruta.last().latitude, 1e-6)
        compose.onNodeWithText("PEPE HILLO 12").assertExists()
        compose.onNodeWithText("Limpiar").performClick()
        esperar { vm.casetaSeleccionada.value == null && vm.rutaDestino.value == null }

        // Picking the Salud category leaves services s1 to s3 and hides the metro stop. Punto
        // Violeta is s3, and its sheet shows the description until it is closed.
        compose.onNodeWithContentDescription("Servicios").performClick()
        compose.onNodeWithText("Salud").performClick()
        assertEquals(setOf("s1", "s2", "s3"), vm.getServiciosFiltrados().map { it.id }.toSet())
        compose.onNodeWithText("METRO Blas Infante").assertDoesNotExist()
        compose.onNodeWithText("Punto Violeta").performClick()
        compose.onNodeWithText("Atención y acompañamiento").assertExists()
        assertEquals("s3", vm.servicioSeleccionado.value?.id)
        compose.onNodeWithContentDescription("Cerrar").performClick()
        esperar { vm.servicioSeleccionado.value == null }
    }

    @Test
    fun elRadarMuestraAlCompadreSuEstadoYLosFichajes() {
        // Beto's check-in is inserted before sign-in, so it is already on the server when the
        // radar loads.
        SupabaseStub.insert("checkins", buildJsonObject { put("usuario_id", beto); put("caseta_nombre", "Los Cabales") })
        anaConBeto { put("mi_grupito", true); put("mi_caseta", "La Pañoleta") }
        with(compadre(beto)) {
            // Beto's row keeps the default position, which analizarUbicacion rates EN EL REAL with
            // the green border #00FF00. ultima_conexion is now, which shows as ahora.
            assertEquals(listOf("EN EL REAL", "#00FF00", "ahora", "La Pañoleta"), listOf(estado, colorBordeHex, ultimaConexionText, caseta))
            assertTrue(modoGrupito)
        }
        compose.onNodeWithText("Mapa").performClick()
        // The wait after the refresh holds until check-ins have loaded, because the radar lines
        // below depend on them.
        compose.onNodeWithContentDescription("Actualizar Radar").performClick()
        esperar { vm.compadresCheckIns.value.isNotEmpty() }
        compose.onNodeWithText("EN EL REAL · ahora").assertExists()
        compose.onNodeWithText("📍 Los Cabales").assertExists()
        // Several nodes carry Beto's name; the first one opens his detail card.
        compose.onAllNodesWithText("Beto")[0].performClick()
        assertEquals(beto, vm.compadreSeleccionado.value?.id)
        compose.onNodeWithText("Última conexión: ahora").assertExists()
        compose.onNodeWithText("Centrar en el mapa").assertExists()
        // The caseta chip in his card selects that caseta.
        compose.onNodeWithText("🎪 La Pañoleta").performClick()
        esperar { vm.casetaSeleccionada.value?.nombre == "La Pañoleta" }
    }

    @Test
    fun ficharDejaUnSoloCheckInCambiaElEstadoYAbreElRadar() {
        // An earlier check-in for Ana at Er Salero shows that fichar replaces it rather than
        // adding a second row.
        SupabaseStub.insert("checkins", buildJsonObject { put("usuario_id", ana); put("caseta_nombre", "Er Salero") })
        anaConBeto()
        // The first Fichar button in the list belongs to Los Compadres, as the assertions below
        // show.
        compose.onAllNodesWithContentDescription("Fichar")[0].performClick()
        esperar { vm.mostrarRadar.value && vm.compadresCheckIns.value.any { it.usuario_id == ana } }
        // Exactly one checkins row remains for Ana. Her profile estado is rewritten to En: Los
        // Compadres, and the radar opens on tab 1 with that caseta selected.
        assertEquals(listOf("Los Compadres"), filas("checkins", "usuario_id", ana).map { it["caseta_nombre"]!!.jsonPrimitive.content })
        assertEquals("En: Los Compadres", filas("perfiles", "id", ana).single()["estado"]!!.jsonPrimitive.content)
        assertEquals("Ana", vm.compadresCheckIns.value.single().perfiles?.nombre)
        assertEquals(1, vm.selectedTab.value)
        assertEquals("Los Compadres", vm.casetaSeleccionada.value?.nombre)
        compose.onNodeWithText("📍 Los Compadres").assertExists()
    }
}
