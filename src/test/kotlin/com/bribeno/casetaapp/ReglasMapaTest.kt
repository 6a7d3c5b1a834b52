/*
 * Exercises FeriaViewModel, FeriaGeofence and TrazadorRutas directly under Robolectric, without
 * the Compose rule, by setting view-model state and calling its methods. Each test starts
 * SupabaseStub and then builds a fresh view model. The search test seeds casetas and their search
 * cache, and the route tests load streets from the bundled JSON and ask for paths between points.
 * The rest check the geofence, location states, elapsed-time labels, the banner schedule and the
 * ten-minute limit on grupito notices. Work the view model posts to the main looper runs when the
 * test idles the shadow looper.
 */
package com.bribeno.casetaapp

import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SupabaseStub

/** The rules the casetas, map and radar jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ReglasMapaTest {
    private lateinit var vm: FeriaViewModel

    @Before
    fun crear() {
        SupabaseStub.start()
        vm = FeriaViewModel()
    }

    /**
     * Every test caseta sits at the same point and is named C plus its id, so only street and
     * number tell them apart in search.
     */
    private fun caseta(id: Int, calle: String, numero: Int) = Caseta(id, "C$id", calle, numero, 37.37, -6.0, false)

    private fun buscar(texto: String): List<Int> {
        vm.searchText.value = texto
        // aplicarFiltros is called by hand to recompute filteredCasetas from searchText.
        vm.aplicarFiltros()
        return vm.filteredCasetas.value.map { it.id }
    }

    @Test
    fun normalizeYAliasesDeCalle() {
        // Text is lowercased and accents are removed; hyphens become spaces and brackets are
        // dropped.
        assertEquals("pepe luis vazquez 5", "Pepe-Luis Vázquez (5)".normalize())
        val lista = listOf(caseta(1, "Pepe Hillo", 12), caseta(2, "Pepe Hillo", 14), caseta(3, "Ignacio Sánchez Mejías", 5),
            caseta(4, "Ricardo Torres (Bombita)", 6), caseta(5, "Pascual Márquez", 8))
        vm._casetas.value = lista
        // Search runs against this cache, built from the list just set.
        vm.precomputeSearchCache(lista)
        // Street initials plus number match, and spaces and case are ignored. ph12 is Pepe Hillo
        // 12 and pm8 is Pascual Márquez 8, the bracketed alias bombita stands for its street, and
        // a plain unaccented word like mejias also matches.
        assertEquals(listOf(1), buscar("ph12"))
        assertEquals(listOf(1), buscar("PH 12"))
        assertEquals(listOf(3), buscar("ism5"))
        assertEquals(listOf(3), buscar("mejias"))
        assertEquals(listOf(4), buscar("bombita6"))
        assertEquals(listOf(5), buscar("pm8"))
        // An empty query keeps all five.
        assertEquals(5, buscar("").size)
    }

    @Test
    fun lasCallesDelJsonFormanUnaRedDentroDelReal() {
        vm.cargarCallesDesdeJSON(ApplicationProvider.getApplicationContext())
        val hasta = System.currentTimeMillis() + 10_000
        // Streets arrive asynchronously. The loop idles the looper in 50 ms steps for up to ten
        // seconds of wall time.
        while (vm.callesEstructurales.value.isEmpty() && System.currentTimeMillis() < hasta) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        val calles = vm.callesEstructurales.value
        // Every name in Constants.calles except the first appears, and no other.
        assertEquals(Constants.calles.drop(1).toSet(), calles.map { it.nombre }.toSet())
        assertTrue(calles.all { c -> c.puntos.all { FeriaGeofence.estaEnElReal(it) } })

        val origen = LatLng(37.3690, -6.0032)
        val destino = LatLng(37.3702, -5.9960)
        val ruta = TrazadorRutas.encontrarRuta(origen, destino, calles)
        fun cerca(a: LatLng, b: LatLng) = Math.abs(a.latitude - b.latitude) < 1e-6 && Math.abs(a.longitude - b.longitude) < 1e-6
        // The endpoints match origin and destination within 1e-6 degrees.
        assertTrue(cerca(origen, ruta.first()) && cerca(destino, ruta.last()))
        // It turns: some legs go east-west, some north-south, each along one street.
        val tramos = ruta.zipWithNext()
        assertTrue(tramos.any { (a, b) -> a.latitude == b.latitude && a.longitude != b.longitude })
        assertTrue(tramos.any { (a, b) -> a.longitude == b.longitude && a.latitude != b.latitude })
        // Every leg is axis-aligned, so the route never cuts diagonally between streets.
        assertTrue(tramos.all { (a, b) -> a.latitude == b.latitude || a.longitude == b.longitude })
        assertTrue(ruta.all { FeriaGeofence.estaEnElReal(it) })
    }

    @Test
    fun unPinJuntoAUnTramoLargoDeOtraCalleNoSeUneAEl() {
        // Corta va 40 m al norte del único tramo de Larga, y solo se une a ella por Travesía, al oeste.
        val oeste = LatLng(37.3700, -6.0100)
        // 37.37036 is 0.00036 degrees north of Larga, about 40 m.
        val noroeste = LatLng(37.37036, -6.0100)
        val calles = listOf(CalleEstructural(nombre = "Larga", puntos = listOf(oeste, LatLng(37.3700, -5.9900))),
            CalleEstructural(nombre = "Travesía", puntos = listOf(oeste, noroeste)),
            CalleEstructural(nombre = "Corta", puntos = listOf(noroeste, LatLng(37.37036, -5.9990))))
        // The route starts just south of Larga's east end and ends just north of Corta, so the
        // straight hop north is the shortcut being ruled out.
        val ruta = TrazadorRutas.encontrarRuta(LatLng(37.3699, -5.9905), LatLng(37.37040, -6.0000), calles)
        // Passing through noroeste means the route went west along Larga and then up Travesía.
        assertTrue(noroeste in ruta)
        // A tolerance of 1e-9 replaces exact equality here.
        assertTrue(ruta.zipWithNext().all { (a, b) -> Math.abs(a.latitude - b.latitude) < 1e-9 || Math.abs(a.longitude - b.longitude) < 1e-9 })
    }

    @Test
    fun geofenceYEstadoDeUbicacion() {
        assertTrue(FeriaGeofence.estaEnElReal(Constants.coordFeria))
        // Two nearby points outside the fence are rejected.
        assertFalse(FeriaGeofence.estaEnElReal(LatLng(37.3686, -6.0040)))
        assertFalse(FeriaGeofence.estaEnElReal(LatLng(37.3720, -5.9990)))
        // Position falls into three bands: inside is EN EL REAL in green, a nearer outside point
        // is EN CAMINO in orange, and a farther one is DE RESACA in red.
        assertEquals(UbicacionEstatus("EN EL REAL", Color.Green), vm.analizarUbicacion(37.3697, -5.9999))
        assertEquals(UbicacionEstatus("EN CAMINO", Color(0xFFFFA500)), vm.analizarUbicacion(37.3800, -5.9990))
        assertEquals(UbicacionEstatus("DE RESACA", Color.Red), vm.analizarUbicacion(37.3900, -5.9700))
    }

    @Test
    fun tiempoTranscurridoYBanners() {
        fun hace(s: Long) = kotlin.time.Instant.fromEpochMilliseconds(System.currentTimeMillis() - s * 1000).toString()
        // A null or unparseable timestamp gives the pair (-, 999999).
        assertEquals("-" to 999999, vm.tiempoTranscurrido(null))
        assertEquals("-" to 999999, vm.tiempoTranscurrido("ayer"))
        // Whole units are floored: 150 s is 2.5 minutes and shows 2 min, and 7260 s is 2 h 1 min
        // and shows 2 h.
        assertEquals("ahora", vm.tiempoTranscurrido(hace(30)).first)
        assertEquals("2 min", vm.tiempoTranscurrido(hace(150)).first)
        assertEquals("2 h", vm.tiempoTranscurrido(hace(7260)).first)
        // Within 0 to 20, banners show on counts 1, 2, 4, 8 and 16, the powers of two.
        assertEquals(listOf(1, 2, 4, 8, 16), (0..20).filter { tocaMostrarBanner(it) })
    }

    @Test
    fun elAvisoDeGrupitoSaleUnaVezCadaDiezMinutos() {
        vm.lanzarAvisoGrupito("Beto", "Los Cabales", "b")
        // idle runs the posted work that sets the banner text.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Beto ha activado el Modo Grupito en Los Cabales 🍻", vm.avisoGrupitoTexto.value)
        vm.avisoGrupitoTexto.value = null
        vm.lanzarAvisoGrupito("Beto", "Los Cabales", "b")
        shadowOf(Looper.getMainLooper()).idle()
        // A second call for the same compadre right away is suppressed.
        assertNull(vm.avisoGrupitoTexto.value)
        // Back-dating the last notice by ten minutes and one millisecond puts it just past the
        // limit, so the third call shows the banner again.
        vm.ultimoAvisoPorCompadre["b"] = System.currentTimeMillis() - 10 * 60 * 1000 - 1
        vm.lanzarAvisoGrupito("Beto", "Los Cabales", "b")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Beto ha activado el Modo Grupito en Los Cabales 🍻", vm.avisoGrupitoTexto.value)
    }
}
