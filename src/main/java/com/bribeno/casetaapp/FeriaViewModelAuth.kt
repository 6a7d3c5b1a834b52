/*
 * Manages the signed-in user's account and profile for FeriaViewModel through Supabase. A Google
 * ID token is exchanged for a Supabase session, and verificarSesion then publishes the user, makes
 * sure a "perfiles" row exists and loads that row into the view model's state. Profile edits
 * change local state first, and guardarAjustesPerfil then writes every editable field back in one
 * update keyed by the user id, together with the same "FER-" code that is written when the row is
 * created. Most functions return early when currentUser is null, do their network work in
 * viewModelScope, and catch and log exceptions instead of rethrowing them. The app-wide
 * configuration, which can switch on maintenance mode or force an update, is loaded here as well.
 */
package com.bribeno.casetaapp

import android.content.Context
import android.location.Location
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Deletes the user's row in "perfiles" and then calls signOut. signOut launches its own coroutine,
 * so the alert flag is cleared before the sign-out has finished. If the delete throws, the alert
 * stays open and a temporary error message is shown.
 */
fun FeriaViewModel.eliminarCuenta() {
    val user = currentUser.value ?: return

    viewModelScope.launch {
        try {
            SupabaseManager.client.from("perfiles").delete {
                filter { eq("id", user.id) }
            }

            signOut()
            mostrandoAlertaEliminar.value = false

        } catch (e: Exception) {
            println("❌ Error eliminando cuenta: ${e.message}")
            mostrarMensajeTemporal("❌ Error al eliminar cuenta")
        }
    }
}

/**
 * Each call starts its own coroutine. Example: if "A" is shown and "B" replaces it within 3 s, A's
 * coroutine sees "B" and leaves it, and B's coroutine clears it later. If the same text is shown
 * twice within 3 s, the first timer clears it early.
 */
fun FeriaViewModel.mostrarMensajeTemporal(mensaje: String) {
    viewModelScope.launch {
        mensajeAmigo.value = mensaje
        // Borrar el mensaje después de 3 segundos
        delay(3000)
        // Validamos que el mensaje siga siendo el mismo antes de borrarlo (para no borrar otro nuevo)
        if (mensajeAmigo.value == mensaje) {
            mensajeAmigo.value = ""
        }
    }
}

/**
 * Asks Credential Manager for a Google ID token from any account on the device, since the filter
 * is off and auto-select is on. The token goes to Supabase's IDToken provider, and verificarSesion
 * then reads the session that results. A cancelled picker or a missing credential throws, and the
 * error is only logged.
 */
fun FeriaViewModel.iniciarSesionConGoogle(context: Context) {
    viewModelScope.launch {
        try {
            val credentialManager = CredentialManager.create(context)

            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .setAutoSelectEnabled(true)
                .build()

            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()

            val result = credentialManager.getCredential(context, request)
            val credential = result.credential

            // Only Google ID token credentials are handled. Any other credential type is logged
            // and sign-in stops without changing state.
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)

                SupabaseManager.client.auth.signInWith(IDToken) {
                    idToken = googleIdTokenCredential.idToken
                    this.provider = Google
                }

                verificarSesion()
            } else {
                println("❌ Tipo de credencial no soportado: ${credential.type}")
            }
        } catch (e: Exception) {
            println("❌ Error en Google Login: ${e.message}")
        }
    }
}

/**
 * The three auth flows are reset only after the Supabase sign-out returns. If it throws, local
 * state stays authenticated.
 */
fun FeriaViewModel.signOut() {
    viewModelScope.launch {
        try {
            SupabaseManager.client.auth.signOut() // Cierra la sesión en Supabase
            _isAuthenticated.value = false
            _currentUser.value = null
            _esMayorEdad.value = false
        } catch (e: Exception) {
            println("❌ Error al cerrar sesión: ${e.message}")
        }
    }
}

fun FeriaViewModel.verificarSesion() {
    // This is read without suspending, which is why the function can run outside a coroutine and
    // set the user flows before any network call.
    val session = SupabaseManager.client.auth.currentSessionOrNull()

    if (session != null) {
        val user = session.user

        _currentUser.value = user
        _isAuthenticated.value = true

        // The profile is created, if missing, before it is loaded; loading the profile and the radar
        // then each start their own coroutine.
        viewModelScope.launch {
            // ✅ ESTO ASEGURA QUE EL USUARIO EXISTA EN TU TABLA 'PERFILES'
            crearPerfilSiNoExiste()
            cargarPerfil()
            cargarCompadresDelRadar()
        }
    } else {
        // Si por alguna razón la sesión es nula
        _isAuthenticated.value = false
        _currentUser.value = null
    }
}

/**
 * This is a suspend function so that verificarSesion waits for the insert before cargarPerfil
 * reads the row. The existence check selects only the id column.
 */
suspend fun FeriaViewModel.crearPerfilSiNoExiste() {
    val user = currentUser.value ?: return

    try {
        // 1. Verificamos con SELECT que no exista
        val existe = SupabaseManager.client.from("perfiles")
            .select(columns = Columns.list("id")) { filter { eq("id", user.id) } }
            .decodeList<DatosPerfil>().firstOrNull()

        if (existe == null) {
            // 2. Generar el código inicial
            val idCorto = user.id.take(8).uppercase()
            val codigoGenerado = "FER-$idCorto"

            // 3. Extraer el nombre de los metadatos si estuviera disponible
            val nombreGoogle = try {
                // The metadata value is a JSON element whose toString keeps the JSON quotes, so
                // they are stripped. Example: "\"Ana\"" becomes Ana. A missing key or any error
                // gives "".
                user.userMetadata?.get("name")?.toString()?.replace("\"", "")?.trim() ?: ""
            } catch (e: Exception) { "" }

            // 4. Insertamos con los valores por defecto
            SupabaseManager.client.from("perfiles").insert(
                buildJsonObject {
                    put("id", user.id)
                    put("codigo", codigoGenerado)
                    put("nombre", nombreGoogle) // Usamos el nombre detectado o vacío
                    put("avatar", "💃")
                    put("mi_grupito", false)
                    put("mi_caseta", "Ninguna")
                    // New rows start as not of age, so the user still has to pass through
                    // confirmarMayoriaEdad.
                    put("es_mayor_edad", false)
                    // Position stays null until actualizarUbicacionRealtime writes the first
                    // non-zero fix.
                    put("lat", JsonNull)
                    put("lon", JsonNull)
                }
            )
            println("✅ Perfil creado por primera vez")
        } else {
            println("✅ El perfil ya existía")
        }
    } catch (e: Exception) {
        println("❌ Error creando perfil inicial: ${e.message}")
    }
}

/**
 * Copies the row into state. Null columns fall back to the same defaults used at insert time.
 * _verificandoEdad is cleared in the finally block, so it is cleared whether the row is found,
 * missing, or the request fails.
 */
fun FeriaViewModel.cargarPerfil() {
    val user = currentUser.value ?: return

    viewModelScope.launch {
        try {
            val perfilFila = SupabaseManager.client
                .from("perfiles")
                .select(columns = Columns.ALL) {
                    filter { eq("id", user.id) }
                }
                .decodeList<DatosPerfil>()
                .firstOrNull()

            if (perfilFila != null) {
                // 1. Cargamos la mayoría de edad
                _esMayorEdad.value = perfilFila.es_mayor_edad ?: false

                // 2. Cargamos el resto de los datos
                miNombre.value = perfilFila.nombre ?: ""
                miAvatar.value = perfilFila.avatar ?: "💃"
                modoGrupito.value = perfilFila.mi_grupito ?: false
                miCasetaSeleccionada.value = perfilFila.mi_caseta ?: "Ninguna"
            } else {
                println("⚠️ No existe perfil para el usuario ${user.id}")
            }
        } catch (e: Exception) {
            println("❌ Error cargando perfil: ${e.message}")
        } finally {
            // 3. Finalmente, marcamos la verificación de edad como terminada
            _verificandoEdad.value = false
        }
    }
}

/**
 * esMayorEdad is set to true locally before the update, so it stays true even if the request
 * fails. The update also saves all editable fields. cargarPerfil then reloads them from the
 * server, overwriting local values with what was actually stored.
 */
fun FeriaViewModel.confirmarMayoriaEdad() {
    val user = currentUser.value ?: return
    viewModelScope.launch {
        try {
            _esMayorEdad.value = true
            val idCorto = user.id.take(8).uppercase()
            val codigoLimpio = "FER-$idCorto"

            SupabaseManager.client.from("perfiles").update(
                {
                    set("codigo", codigoLimpio)
                    set("es_mayor_edad", true)
                    set("nombre", miNombre.value)
                    set("avatar", miAvatar.value)
                    set("mi_grupito", modoGrupito.value)
                    set("mi_caseta", miCasetaSeleccionada.value)
                }
            ) {
                filter { eq("id", user.id) }
            }

            cargarPerfil()
            cargarCompadresDelRadar() // Se carga inmediatamente al confirmar mayoría
        } catch (e: Exception) {
            println("❌ Error confirmando mayoría de edad: ${e.message}")
        }
    }
}

/**
 * Only changes local state. The name reaches the server on the next guardarAjustesPerfil, which
 * runs after an avatar, caseta or toggle change, or on confirmarMayoriaEdad.
 */
fun FeriaViewModel.actualizarNombre(nuevoNombre: String) {
    miNombre.value = nuevoNombre
}

fun FeriaViewModel.actualizarAvatar(nuevoAvatar: String) {
    miAvatar.value = nuevoAvatar
    guardarAjustesPerfil()
}

/**
 * Turning the mode on requires a location inside FeriaGeofence.estaEnElReal, and a null location
 * counts as outside. Turning it off skips the check. A rejected activation forces the flag to
 * false without saving it.
 */
fun FeriaViewModel.gestionarToggleGrupito(
    activo: Boolean,
    location: Location?
) {

    if (activo) {
        // ✅ Verifica ubicación solo si location existe
        val estaEnFeria = location?.let {

            val punto = LatLng(
                it.latitude,
                it.longitude
            )

            FeriaGeofence.estaEnElReal(punto)

        } ?: false

        // ❌ NO permitir activar fuera
        if (!estaEnFeria) {

            mostrarMensajeTemporal(
                "⚠️ Solo puedes activar el Modo Grupito dentro de la Feria"
            )

            modoGrupito.value = false

            return
        }
    }

    modoGrupito.value = activo

    guardarAjustesPerfil()
}

/**
 * Overwrites every editable column with the state values read when the coroutine runs. Two quick
 * calls therefore both send the full set, and the later request's values remain.
 */
fun FeriaViewModel.guardarAjustesPerfil() {
    val user = currentUser.value ?: return
    viewModelScope.launch {
        try {
            val codigoIdentificativo = "FER-" + user.id.take(8).uppercase()

            SupabaseManager.client.from("perfiles").update(
                {
                    set("codigo", codigoIdentificativo)
                    set("nombre", miNombre.value)
                    set("avatar", miAvatar.value)
                    set("mi_grupito", modoGrupito.value)
                    set("mi_caseta", miCasetaSeleccionada.value)
                    set("es_mayor_edad", esMayorEdad.value)
                }
            ) {
                filter { eq("id", user.id) }
            }
            mostrarMensajeTemporal("✅ Perfil actualizado")
        } catch (e: Exception) {
            println("❌ Error guardando ajustes: ${e.message}")
            mostrarMensajeTemporal("❌ Error al guardar")
        }
    }
}

/**
 * Saves immediately, which also persists any pending name edit.
 */
fun FeriaViewModel.seleccionarCaseta(nombre: String) {
    miCasetaSeleccionada.value = nombre
    guardarAjustesPerfil()
}

// ✅ Envía la ubicación GPS del dispositivo al perfil
fun FeriaViewModel.actualizarUbicacionRealtime(location: Location) {
    val user = currentUser.value ?: return

    viewModelScope.launch {
        try {
            // 1. Filtro de seguridad para no enviar datos vacíos al inicio
            val lat = location.latitude
            val lon = location.longitude

            // Only the exact point 0.0,0.0 is dropped. Any other point is written, even one
            // outside the fair. ultima_conexion is stored as ISO-8601 text using the device clock
            // and offset.
            if (lat == 0.0 && lon == 0.0) {
                println("⚠️ Ubicación 0,0 ignorada")
                return@launch
            }

            // 2. UPDATE: Sincronizamos con la tabla 'perfiles'
            SupabaseManager.client.from("perfiles").update(
                {
                    set("lat", lat)
                    set("lon", lon)

                    // Marcamos la última conexión de este usuario
                    set("ultima_conexion", OffsetDateTime.now().toString())
                }
            ) {
                filter { eq("id", user.id) }
            }

            println("✅ GPS Android ENVIADO MANUAL: $lat, $lon")

        } catch (e: Exception) {
            println("❌ Error actualizando ubicación manual: ${e.message}")
        }
    }
}

fun FeriaViewModel.cargarConfiguracion() {
    viewModelScope.launch {
        try {
            // Reads at most one row of "configuracion_app". An empty table leaves every flag
            // unchanged.
            val res = SupabaseManager.client.from("configuracion_app").select { limit(1) }.decodeList<ConfiguracionApp>()
            if (res.isNotEmpty()) {
                val config = res.first()
                limiteCompadres.value = config.limite_compadres

                // Si mantenimiento, apagamos toda la app
                if (config.mantenimiento) {
                    // This function only ever sets the maintenance and update flags to true.
                    // Nothing here resets them to false if a later load finds them off.
                    appEnMantenimiento.value = true
                    mensajeMantenimiento.value = config.mensaje_mantenimiento ?: "Estamos regando el albero..."
                }

                // Si hay nueva versión obligatoria, bloqueamos la app
                if (config.version_app != null && config.version_app != VERSION_LOCAL && config.force_update) {
                    requerirActualizacion.value = true
                }
            }
        } catch (e: Exception) {
            println("❌ Error cargando configuración: ${e.message}")
        }
    }
}
