/*
 * Holds the screen state of a fair app as state flows, loads its data from a Supabase client, and
 * computes a walking route to a chosen booth. Most state pairs a mutable flow, open to the module,
 * with a read-only view for the UI; the remaining flags are plain mutable flows that callers write
 * directly. Startup goes through onAppAppear, which resets the search filters and then starts the
 * loaders. Typed search text reaches the filters through a debounced collector started at
 * construction. Route results land in a single flow that selection changes clear and newer routes
 * replace.
 */
package com.bribeno.casetaapp

import android.content.Context
import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeriaViewModel : ViewModel() {

    /**
     * Taken from SupabaseManager once, when the view model is built.
     */
    internal val supabase: SupabaseClient = SupabaseManager.client

    internal val _esMayorEdad = MutableStateFlow(false)
    val esMayorEdad: StateFlow<Boolean> = _esMayorEdad.asStateFlow()

    /**
     * Starts true so the age check reads as pending, while esMayorEdad starts false until
     * something sets it.
     */
    internal val _verificandoEdad = MutableStateFlow(true)
    val verificandoEdad: StateFlow<Boolean> = _verificandoEdad.asStateFlow()

    internal val _casetas = MutableStateFlow<List<Caseta>>(emptyList())
    val casetas: StateFlow<List<Caseta>> = _casetas.asStateFlow()

    /**
     * Starts empty like casetas; the init collector refreshes it through aplicarFiltros each time
     * the debounced search text changes.
     */
    internal val _filteredCasetas = MutableStateFlow<List<Caseta>>(emptyList())
    val filteredCasetas: StateFlow<List<Caseta>> = _filteredCasetas.asStateFlow()

    internal val _callesEstructurales = MutableStateFlow<List<CalleEstructural>>(emptyList())
    val callesEstructurales: StateFlow<List<CalleEstructural>> = _callesEstructurales.asStateFlow()

    /**
     * Null means no route is drawn; limpiarSelecciones resets it to null, and calcularRutaNativa
     * replaces it with either a street path or a two-point straight line.
     */
    internal val _rutaDestino = MutableStateFlow<List<LatLng>?>(null)
    val rutaDestino: StateFlow<List<LatLng>?> = _rutaDestino.asStateFlow()

    internal val _misCompadres = MutableStateFlow<List<Compadre>>(emptyList())
    val misCompadres: StateFlow<List<Compadre>> = _misCompadres.asStateFlow()

    /**
     * A set of string keys, so adding the same favourite twice keeps a single entry.
     */
    internal val _misFavoritos = MutableStateFlow<Set<String>>(emptySet())
    val misFavoritos: StateFlow<Set<String>> = _misFavoritos.asStateFlow()

    /**
     * Starts true, before any loader has run.
     */
    internal val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    internal val _currentUser = MutableStateFlow<UserInfo?>(null)
    val currentUser: StateFlow<UserInfo?> = _currentUser.asStateFlow()

    val miAvatar = MutableStateFlow("💃")
    val miNombre = MutableStateFlow("")

    val mostrandoAlertaEliminar = MutableStateFlow(false)
    /**
     * Default cap of 15, held in a flow so it can be replaced at runtime.
     */
    val limiteCompadres = MutableStateFlow(15)
    val VERSION_LOCAL = "5.0"
    val appEnMantenimiento = MutableStateFlow(false)
    val mensajeMantenimiento = MutableStateFlow("")
    val requerirActualizacion = MutableStateFlow(false)
    val searchText = MutableStateFlow("")
    /**
     * Sentinel text meaning no street filter; onAppAppear writes the same literal back, so both
     * places must keep identical text.
     */
    val selectedCalle = MutableStateFlow("Todas las calles")
    val mostrarSoloPublicas = MutableStateFlow(false)
    internal val _compadresCheckIns = MutableStateFlow<List<CheckInModel>>(emptyList())
    val compadresCheckIns: StateFlow<List<CheckInModel>> = _compadresCheckIns.asStateFlow()
    val mostrarRadar = MutableStateFlow(false)
    val mostrarAvisoFichaje = MutableStateFlow(false)
    val avisoFichajeTexto = MutableStateFlow<String?>(null)

    internal val _servicios = MutableStateFlow<List<Servicio>>(emptyList())
    val servicios: StateFlow<List<Servicio>> = _servicios.asStateFlow()

    val filtroServicio = MutableStateFlow<String?>(null)
    val mostrarListaServicios = MutableStateFlow(false)
    val servicioSeleccionado = MutableStateFlow<Servicio?>(null)

    val selectedTab = MutableStateFlow(0)
    val casetaSeleccionada = MutableStateFlow<Caseta?>(null)
    val compadreSeleccionado = MutableStateFlow<Compadre?>(null)
    val mostrandoBuscadorCaseta = MutableStateFlow(false)
    val compadreABorrar = MutableStateFlow<Compadre?>(null)
    val modoGrupito = MutableStateFlow(false)
    val miCasetaSeleccionada = MutableStateFlow("Ninguna")
    val nuevoAmigoCodigo = MutableStateFlow("")

    val mostrandoSevillanas = MutableStateFlow(false)
    val mostrandoJuego = MutableStateFlow(false)
    val mostrandoChat = MutableStateFlow(false)
    val mostrandoFAQ = MutableStateFlow(false)
    val mostrandoScanner = MutableStateFlow(false)

    private val _sevillanas = MutableStateFlow<List<Sevillana>>(emptyList())
    val sevillanas: StateFlow<List<Sevillana>> = _sevillanas.asStateFlow()

    val mensajeAmigo = MutableStateFlow("")
    val avisoGrupitoTexto = MutableStateFlow<String?>(null)
    val mostrarAvisoGrupito = MutableStateFlow(false)

    /**
     * Plain mutable maps rather than flows, so writing to them notifies no collector.
     */
    internal val ultimoAvisoPorCompadre = mutableMapOf<String, Long>()
    internal val casetasSearchCache = mutableMapOf<Int, String>()

    // Banners activos
    internal val _bannersActivos = MutableStateFlow<List<BannerModel>>(emptyList())
    val bannersActivos: StateFlow<List<BannerModel>> = _bannersActivos.asStateFlow()

    /**
     * Held as fields so the coroutine and channel outlive the call that starts them.
     */
    internal var realtimeJob: Job? = null
    internal var realtimeChannel: RealtimeChannel? = null
    /**
     * Holds only the most recent route computation.
     */
    private var rutaJob: Job? = null

    val chatEfimeroManager = ChatEfimeroManager()

    /**
     * addCloseable ties the manager to this view model, so it is closed when the view model is
     * cleared.
     */
    val cuentasManager = CuentasManager().also { addCloseable(it) }

    init {
        viewModelScope.launch {
            // Waits until the text has been stable for 300 ms and differs from the last value
            // handled, so typing five letters quickly triggers one filter pass instead of five.
            // The initial empty text also passes through once after 300 ms.
            searchText
                .debounce(300)
                .distinctUntilChanged()
                .collect { aplicarFiltros() }
        }
    }

    /**
     * Cancels rutaJob before nulling the route, so a computation still in flight is stopped rather
     * than left to run after the clear.
     */
    fun limpiarSelecciones() {
        casetaSeleccionada.value = null
        compadreSeleccionado.value = null
        servicioSeleccionado.value = null
        rutaJob?.cancel()
        _rutaDestino.value = null
    }

    /**
     * Resets the search text and street filter before starting the loaders, so a returning screen
     * starts unfiltered; cargarServicios alone is started inside a launch here.
     */
    fun onAppAppear(context: Context) {
        searchText.value = ""
        selectedCalle.value = "Todas las calles"
        cargarFavoritosLocales(context)
        fetchCasetas(context)
        verificarSesion()
        cargarConfiguracion()
        cargarBanners(context)
        cargarCallesDesdeJSON(context)
        viewModelScope.launch { cargarServicios() }
    }

    /**
     * Clears the previous selections and route first, then selects the booth and switches to tab
     * 1. A route is requested only when a last location is passed; with null the map opens on the
     * booth with no route.
     */
    fun irAlMapa(caseta: Caseta, lastLocation: Location? = null) {
        limpiarSelecciones()
        casetaSeleccionada.value = caseta
        selectedTab.value = 1
        lastLocation?.let {
            calcularRutaNativa(
                LatLng(it.latitude, it.longitude),
                LatLng(caseta.lat, caseta.lon),
            )
        }
    }

    // ==========================================
    // FUNCIÓN: CALCULADORA LOGÍSTICA AUTÓNOMA
    // ==========================================
    fun calcularRutaNativa(origen: LatLng, destino: LatLng) {
        // A latitude of exactly 0.0 counts as no position. Returning here skips the cancel below,
        // so an earlier route stays on screen; longitude is not checked.
        if (origen.latitude == 0.0) return
        if (destino.latitude == 0.0) return

        // The route is computed off the main thread, and every result is written back on Main, so
        // collectors always see the flow change there. A newer route, or clearing, cancels this one.
        rutaJob?.cancel()
        rutaJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                // 1. Verificamos si ambos puntos están dentro del Real
                val origenEnReal = FeriaGeofence.estaEnElReal(origen)
                val destinoEnReal = FeriaGeofence.estaEnElReal(destino)

                // The street graph is used only when both points pass the geofence; with the user
                // outside and the booth inside, the result is just the two points [origen,
                // destino].
                if (origenEnReal && destinoEnReal) {
                    // A. AMBOS DENTRO: Usamos el grafo de calles estructurales
                    val calles = _callesEstructurales.value
                    if (calles.isNotEmpty()) {
                        val rutaCalculada = TrazadorRutas.encontrarRuta(origen, destino, calles)

                        withContext(Dispatchers.Main) {
                            _rutaDestino.value = rutaCalculada
                        }
                    } else {
                        // Sin calles cargadas: línea recta entre origen y destino
                        withContext(Dispatchers.Main) {
                            _rutaDestino.value = listOf(origen, destino)
                        }
                    }
                } else {
                    // B. ALGÚN PUNTO FUERA DEL REAL: línea recta entre origen y destino
                    withContext(Dispatchers.Main) {
                        _rutaDestino.value = listOf(origen, destino)
                    }
                }
            } catch (e: Exception) {
                // A failure in the geofence check or the path search still ends with the straight
                // segment, so the map keeps a route to draw.
                println("❌ Error calculando ruta: ${e.message}")
                withContext(Dispatchers.Main) {
                    _rutaDestino.value = listOf(origen, destino)
                }
            }
        }
    }

    /**
     * Each call starts a new fetch; the server sorts rows by titulo ascending, the decoded list
     * replaces the previous one whole, and on failure the old list is left as it was.
     */
    fun cargarSevillanas() {
        viewModelScope.launch {
            try {
                val result = SupabaseManager.client.from("sevillanas").select {
                    order(column = "titulo", order = Order.ASCENDING)
                }.decodeList<Sevillana>()
                _sevillanas.value = result
            } catch (e: Exception) {
                println("❌ Error cargando sevillanas: ${e.message}")
            }
        }
    }
}
