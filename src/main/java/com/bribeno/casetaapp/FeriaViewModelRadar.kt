package com.bribeno.casetaapp

import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import io.github.jan.supabase.postgrest.exception.PostgrestRestException
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.put

/**
 * Registra el check-in del usuario en una caseta, actualiza su estado en el
 * perfil y avisa a los compadres por el canal de Realtime.
 */
fun FeriaViewModel.hacerCheckIn(nombreCaseta: String) {
    viewModelScope.launch {
        try {
            val userLogeado = currentUser.value ?: return@launch
            val uidMio = userLogeado.id

            // --- LÓGICA ANTI-SPAM ---
            // 1. Borramos cualquier check-in anterior
            SupabaseManager.client.from("checkins").delete {
                // Deleting every earlier row of this user before inserting leaves only the newest
                // check-in per user when both calls succeed.
                filter { eq("usuario_id", uidMio) }
            }

            // 2. Insertamos el nuevo check-in
            SupabaseManager.client.from("checkins").insert(
                listOf(CheckInInsert(uidMio, nombreCaseta))
            )

            // --- LA MAGIA DEL CAZADOR ---
            // Actualizamos la columna "estado" del perfil para que salga "En: Caseta"
            SupabaseManager.client.from("perfiles").update(
                mapOf("estado" to "En: $nombreCaseta")
            ) { filter { eq("id", uidMio) } }

            // Disparamos el Broadcast por el "Walkie-Talkie"
            val mensaje = kotlinx.serialization.json.buildJsonObject {
                put("nombre", miNombre.value)
                put("caseta", nombreCaseta)
                put("id", uidMio)
            }

            // Si el aviso falla, el check-in sigue adelante
            try { realtimeChannel?.broadcast(event = "aviso_fichaje", mensaje) } catch (e: Exception) {}

            // The screen update comes after the broadcast attempt and runs even when the broadcast
            // failed.
            withContext(Dispatchers.Main) {
                HacerCheckInBlock(this@hacerCheckIn, nombreCaseta)()
            }
        } catch (e: Exception) {
            // A failure in the delete, insert or update skips the screen update and is shown.
            println("❌ Error al hacer check-in")
            mostrarMensajeTemporal("❌ Error al hacer check-in")
        }
    }
}
/**
 * Descarga de Supabase los check-ins globales de toda la feria. Ordena por fecha
 * descendente y limita a los 50 más recientes para construir el Feed de la app.
 */
fun FeriaViewModel.cargarCheckIns() {
    viewModelScope.launch {
        try {
            // The perfiles(...) part embeds each author's name and avatar in the same request.
            val resultado = SupabaseManager.client.from("checkins").select(
                columns = Columns.raw("id, usuario_id, caseta_nombre, fecha, perfiles(nombre, avatar)")
            ) {
                order("fecha", Order.DESCENDING)
                limit(50L)
            }.decodeList<CheckInModel>()

            withContext(Dispatchers.Main) {
                publishCheckIns(this@cargarCheckIns, resultado)
            }
        } catch (e: Exception) {
            // Silenciado
        }
    }
}
/**
 * Runs on the caller's dispatcher and only touches _misCompadres on Main. Any failure is swallowed
 * and the previous list stays as it was.
 */
suspend fun FeriaViewModel.cargarCompadresDelRadar() {
    val user = currentUser.value ?: return

    try {
        // 1. Bajamos la cuenta de amigos correctamente tipada
        val responseAmigos = SupabaseManager.client.from("amigos")
            .select(columns = Columns.list("amigo_id")) {
                filter { eq("usuario_id", user.id) }
            }

        // 2. Decodificamos usando el data class
        val listaRelaciones = responseAmigos.decodeList<AmigoRelacion>()
        val idsDeAmigos = listaRelaciones.map { it.amigo_id }

        // With no friends the list is emptied rather than left showing the previous result, so
        // removing the last friend clears the radar.
        if (idsDeAmigos.isEmpty()) {
            withContext(Dispatchers.Main) { _misCompadres.value = emptyList() }
            return
        }

        // 3. Bajamos la ubicación de los amigos
        val responsePerfiles = SupabaseManager.client.from("perfiles")
            .select(columns = Columns.list("id, nombre, lat, lon, mi_caseta, ultima_conexion, mi_grupito, avatar")) {
                filter { isIn("id", idsDeAmigos) }
            }

        val listaPerfiles = responsePerfiles.decodeList<PerfilRadar>()

        val compadresReales = mutableListOf<Compadre>()

        for (perfil in listaPerfiles) {
            // Profiles without both coordinates are left out, so such a friend does not appear on
            // the radar at all.
            if (perfil.lat != null && perfil.lon != null) {

                val análisis = analizarUbicacion(perfil.lat, perfil.lon)
                val (textoTiempo, segundos) = tiempoTranscurrido(perfil.ultima_conexion)

                // toHex drops the alpha byte, so Color.Green (0xFF00FF00) becomes "#00FF00". A
                // mi_caseta of "Ninguna" is stored as null.
                compadresReales.add(
                    Compadre(
                        id = perfil.id,
                        nombre = perfil.nombre ?: "Compadre",
                        lat = perfil.lat,
                        lon = perfil.lon,
                        caseta = if (perfil.mi_caseta == "Ninguna") null else perfil.mi_caseta,
                        ultimaConexionText = textoTiempo,
                        estado = análisis.estado,
                        colorBordeHex = análisis.color.toHex(),
                        // ✅ Grupito solo si el toggle está ON y conectado en las últimas 2 horas (120 min)
                        modoGrupito = (perfil.mi_grupito == true) && segundos < 120 * 60,

                        // 🎭 Emoji del perfil en la base de datos; si no tiene avatar, 💃 por defecto.
                        avatar = perfil.avatar ?: "💃"
                    )
                )
            }
        }

        withContext(Dispatchers.Main) {
            _misCompadres.value = compadresReales
        }

    } catch (e: Exception) {
        // Silenciado
    }
}
// --- LÓGICA DE AMIGOS REALES ---
fun FeriaViewModel.anadirCompadre() {
    // 1. Limpiamos lo que ha puesto el usuario y seguimos garantizando el "FER-"
    var codigoLimpio = nuevoAmigoCodigo.value.trim().uppercase()
    // Uppercasing comes first, so "fer-12" already matches and the prefix is not doubled.
    if (!codigoLimpio.startsWith("FER-")) { codigoLimpio = "FER-$codigoLimpio" }

    // 2. 🛡️ CANDADO FREEMIUM
    if (misCompadres.value.size >= limiteCompadres.value) {
        mostrarMensajeTemporal("⚠️ Límite de ${limiteCompadres.value} compadres alcanzado.")
        return
    }

    val user = currentUser.value ?: return
    val uidMio = user.id

    viewModelScope.launch {
        try {
            // 3. BUSCAR AL AMIGO
            val respuestaBusqueda = SupabaseManager.client.from("perfiles")
                .select(columns = Columns.list("id")) {
                    filter {
                        // Pasamos la columna codigo directamente como tipo String
                        eq("codigo", codigoLimpio)
                    }
                }
                .decodeList<PerfilBusqueda>()

            val idAmigoEncontrado = respuestaBusqueda.firstOrNull()?.id

            if (idAmigoEncontrado == null) {
                mostrarMensajeTemporal("❌ Código incorrecto.")
                return@launch
            }
            // A user's own code finds their own profile, so it is rejected here.
            if (idAmigoEncontrado == uidMio) {
                mostrarMensajeTemporal("⚠️ ¡Ese eres tú! Búscate a otro compadre.")
                return@launch
            }

            // 4. ATAQUE DOBLE: Hacer amigos de forma bidireccional, en una sola petición para que
            // ninguna de las dos filas quede sola si la otra falla
            SupabaseManager.client.from("amigos").insert(
                listOf(
                    // Le digo yo a él
                    mapOf("usuario_id" to uidMio, "amigo_id" to idAmigoEncontrado),
                    // Le digo él a mí
                    mapOf("usuario_id" to idAmigoEncontrado, "amigo_id" to uidMio)
                )
            )

            mostrarMensajeTemporal("✅ ¡Compadre añadido!")
            withContext(Dispatchers.Main) {
                clearNuevoAmigoCodigo(this@anadirCompadre)
            }
            // Recargamos el radar para que salte a la vista inmediatamente
            cargarCompadresDelRadar()

        } catch (e: Exception) {
            // Only a duplicate friendship (unique key, 23505) means they are already compadres; the
            // real cause of any other failure goes to the console.
            println("❌ ERROR REAL AÑADIENDO AMIGO: ${e.message}")
            mostrarMensajeTemporal(
                if ((e as? PostgrestRestException)?.code == "23505") "⚠️ ¡Que ya sois compadres! 🍻" else "❌ Error al añadir compadre"
            )
        }
    }
}

/**
 * Both directions of the friendship are deleted, matching the two rows anadirCompadre inserts.
 */
fun FeriaViewModel.eliminarCompadre(amigoId: String) {
    val user = currentUser.value ?: return
    val uidMio = user.id

    viewModelScope.launch {
        try {
            // Borramos la relación de MI LISTA
            SupabaseManager.client.from("amigos").delete {
                filter {
                    eq("usuario_id", uidMio)
                    eq("amigo_id", amigoId)
                }
            }
            // Borramos la relación en la SUYA
            SupabaseManager.client.from("amigos").delete {
                filter {
                    eq("usuario_id", amigoId)
                    eq("amigo_id", uidMio)
                }
            }

            mostrarMensajeTemporal("🗑️ Has eliminado a tu compadre")
            cargarCompadresDelRadar()

        } catch (e: Exception) {
            mostrarMensajeTemporal("❌ Error al eliminar compadre")
        }
    }
}
// --- ANALIZADOR DE ESTATUS DE UBICACIÓN ---
fun FeriaViewModel.analizarUbicacion(lat: Double, lon: Double): UbicacionEstatus {
    // 👈 Le pasamos LatLng (compatible con el Mapa) directamente al Polígono
    val miPosicionLatLng = LatLng(lat, lon)

    // 1. ¿Está dentro del polígono exacto del Real?
    if (FeriaGeofence.estaEnElReal(miPosicionLatLng)) {
        // The polygon check wins over distance, so anyone inside it is "EN EL REAL" whatever their
        // distance to centroReal.
        return UbicacionEstatus("EN EL REAL", Color.Green)
    }

    // 2. Geofencing (A 2.5 km del Real)
    val miPosicionAndroid = android.location.Location("").apply {
        latitude = lat
        longitude = lon
    }

    val centroReal = android.location.Location("").apply {
        latitude = 37.3703
        longitude = -6.0015
    }

    val distanciaEnMetros = miPosicionAndroid.distanceTo(centroReal)

    // The comparison is strict: exactly 2500 m counts as "DE RESACA".
    return if (distanciaEnMetros < 2500f) {
        UbicacionEstatus("EN CAMINO", Color(0xFFFFA500))
    } else {
        // Fuera del radio de 2.5 km:
        UbicacionEstatus("DE RESACA", Color.Red)
    }
}

// --- TIEMPO DESDE LA ÚLTIMA CONEXIÓN ---
// Devuelve Pair(texto, segundos). Permite filtrar a los fantasmas (>2h) por código.
fun FeriaViewModel.tiempoTranscurrido(fechaIso: String?): Pair<String, Int> {
    // A null timestamp reports 999999 seconds, well above the 7200 of the two-hour rule, so a user
    // who never connected never counts as in Modo Grupito.
    if (fechaIso == null) return Pair("-", 999999)
    return try {
        val instante = kotlin.time.Instant.parse(fechaIso)
        val segundos = ((System.currentTimeMillis() - instante.toEpochMilliseconds()) / 1000).toInt()
        when {
            segundos < 60   -> Pair("ahora", segundos)
            // Integer division truncates: 150 s shows "2 min" and 7260 s shows "2 h". A timestamp
            // ahead of the device clock gives negative seconds and falls into "ahora".
            segundos < 3600 -> Pair("${segundos / 60} min", segundos)
            else            -> Pair("${segundos / 3600} h", segundos)
        }
    } catch (e: Exception) {
        Pair("-", 999999)
    }
}

// --- SISTEMA REAL-TIME DE SUPABASE ---
fun FeriaViewModel.conectarRealtime() {
    val user = currentUser.value
    if (!isAuthenticated.value || user == null) return

    viewModelScope.launch {
        // The old listener is cancelled before the channel reference is replaced, so it stops
        // handling events.
        realtimeJob?.cancel()

        // The old channel is closed in its own coroutine, so setting up the new one does not wait
        // for it.
        realtimeChannel?.let { canalAnterior ->
            viewModelScope.launch { unsubscribeChannel(canalAnterior) }
        }

        val nuevoCanal = SupabaseManager.client.channel("feria_presencia")
        realtimeChannel = nuevoCanal

        val eventosRedPerfiles = nuevoCanal.postgresChangeFlow<PostgresAction.Update>("public") {
            table = "perfiles"
        }

        val eventosAmigosNuevos = nuevoCanal.postgresChangeFlow<PostgresAction.Insert>("public") {
            table = "amigos"
            // 👂 FILTRO ESTRICTO: Solo escuchar si el ID de usuario es el mío
            filter("usuario_id", FilterOperator.EQ, user.id)
        }
        // --- ESCUCHA DE FICHAJES GLOBALES ---
        val eventosCheckIns = nuevoCanal.postgresChangeFlow<PostgresAction.Insert>("public") {
            // No filter here: every user's check-ins reach every listener.
            table = "checkins"
        }

        // Launched inside the outer coroutine and stored in realtimeJob so the next connect or a
        // disconnect can cancel it.
        realtimeJob = launch {
            ConectarRealtimeBlock(
                nuevoCanal,
                this@conectarRealtime,
                eventosCheckIns,
                user,
                eventosRedPerfiles,
                eventosAmigosNuevos
            )(this)
        }
    }
}

fun FeriaViewModel.desconectarRealtime() {
    realtimeJob?.cancel()
    realtimeJob = null

    // The captured canal is unsubscribed later, while realtimeChannel is cleared straight away so
    // a new connection starts clean.
    realtimeChannel?.let { canal ->
        viewModelScope.launch {
            try {
                canal.unsubscribe()
                SupabaseManager.client.realtime.removeChannel(canal)
            } catch (e: Exception) {
                println("❌ Error limpiando canal: ${e.message}")
            }
        }
    }
    realtimeChannel = null
}

fun FeriaViewModel.lanzarAvisoGrupito(nombre: String, caseta: String, userId: String) {
    // Anti-Spam: Solo 1 aviso de cada compadre cada 10 minutos
    val ultimoAviso = ultimoAvisoPorCompadre[userId] ?: 0L
    // 10 * 60 * 1000 = 600000 ms. A friend with no entry defaults to 0, so their first notice
    // always goes through.
    if (System.currentTimeMillis() - ultimoAviso < 10 * 60 * 1000) return

    // The time is stored when the notice is accepted, so repeats within the window are dropped
    // even while the banner is still showing.
    ultimoAvisoPorCompadre[userId] = System.currentTimeMillis()

    viewModelScope.launch {
        val texto = "$nombre ha activado el Modo Grupito en $caseta 🍻"
        avisoGrupitoTexto.value = texto
        mostrarAvisoGrupito.value = true
        delay(5000)
        // A newer notice keeps its own five seconds.
        if (avisoGrupitoTexto.value == texto) mostrarAvisoGrupito.value = false
    }
}

// --- EL CONTROL DE AVISOS SOCIALES ---
fun FeriaViewModel.lanzarAvisoFichaje(nombreAmigo: String, caseta: String) {
    viewModelScope.launch {
        val texto = "📍 ¡$nombreAmigo acaba de llegar a $caseta!"
        avisoFichajeTexto.value = texto
        mostrarAvisoFichaje.value = true
        delay(5000)
        // A newer notice keeps its own five seconds.
        if (avisoFichajeTexto.value == texto) mostrarAvisoFichaje.value = false
    }
}
fun FeriaViewModel.lanzarAvisoMensajeChat(remitente: String, texto: String) {
    viewModelScope.launch {
        // Uses the same banner state as lanzarAvisoFichaje, so a chat message replaces any fichaje
        // text on screen.
        val aviso = "💬 $remitente: $texto"
        avisoFichajeTexto.value = aviso
        mostrarAvisoFichaje.value = true
        delay(5000)
        if (avisoFichajeTexto.value == aviso) mostrarAvisoFichaje.value = false
    }
}
