/*
 * Keeps a short-lived chat list for a ViewModel: messages arrive as "nuevo_mensaje" broadcasts on
 * the Realtime channel handed to conectar, or are added by enviarMensaje, and both paths append to
 * one MutableStateFlow that callers read through mensajes. A loop started at construction prunes
 * that list every five seconds by age. enviarMensaje does nothing until conectar has stored a
 * channel.
 */
package com.bribeno.casetaapp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.broadcastFlow
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ChatEfimeroManager : ViewModel() {

    private val _mensajes = MutableStateFlow<List<MensajeEfimero>>(emptyList())
    val mensajes: StateFlow<List<MensajeEfimero>> = _mensajes.asStateFlow()

    private var canal: RealtimeChannel? = null
    private var broadcastJob: Job? = null
    private var cleanupJob: Job? = null

    /**
     * Invoked only for incoming messages that pass the blank, duplicate and own-name checks, never
     * for ones sent through enviarMensaje.
     */
    var alRecibirMensajeExterno: ((MensajeEfimero) -> Unit)? = null

    private fun iniciarLimpiador() {
        // Inicia un timer infinito que revisa cada 5 segundos si hay mensajes de mas de 60 segs que borrar
        cleanupJob = viewModelScope.launch {
            while (isActive) {
                delay(5000)
                val ahora = System.currentTimeMillis()
                val limite = 60_000 // 60 segundos
                // Worked case: a message whose fecha is 61,000 ms before ahora gives vida 61,000,
                // not below 60,000, so it is removed; since checks run every 5 s, a message can
                // remain up to about 65 s.
                _mensajes.value = _mensajes.value.filter {
                    val vida = ahora - it.fecha
                    vida < limite
                }
            }
        }
    }

    init {
        iniciarLimpiador()
    }

    fun conectar(canalBase: RealtimeChannel, scope: CoroutineScope, miNombre: String) {
        canal = canalBase

        // Cancelar suscripcion anterior
        broadcastJob?.cancel()

        println("📡 ChatEfimero Android: conectando escucha de nuevo_mensaje...")

        // The collector runs in the caller's scope, not viewModelScope, so it lives as long as
        // that scope; cancelling the previous job first keeps a second conectar call from leaving
        // two listeners that would both append.
        broadcastJob = canalBase.broadcastFlow<JsonObject>("nuevo_mensaje")
            .onEach { data ->
                println("📥 RAW CHAT JSON: $data")

                // Extraer campos directos del mensaje
                val directId = data["id"]?.jsonPrimitive?.contentOrNull
                val directRemitente = data["remitente"]?.jsonPrimitive?.contentOrNull
                val directTexto = data["texto"]?.jsonPrimitive?.contentOrNull

                // Si no estan directo, buscarlos anidados dentro de "payload"
                var idValue = directId
                var remitenteValue = directRemitente
                var textoValue = directTexto

                // The nested "payload" object is read only when sender or text is blank, and its
                // values replace direct ones only where they are present.
                if (remitenteValue.isNullOrBlank() || textoValue.isNullOrBlank()) {
                    val payload = data["payload"]?.jsonObject
                    if (payload != null) {
                        idValue = payload["id"]?.jsonPrimitive?.contentOrNull ?: idValue
                        remitenteValue = payload["remitente"]?.jsonPrimitive?.contentOrNull ?: remitenteValue
                        textoValue = payload["texto"]?.jsonPrimitive?.contentOrNull ?: textoValue
                    }
                }

                // When no id arrives, a random one is made, so duplicate detection for that
                // message can only rely on the sender-and-text match.
                val msgId = idValue ?: UUID.randomUUID().toString()
                val r = remitenteValue ?: ""
                val t = textoValue ?: ""

                if (r.isNotBlank() && t.isNotBlank()) {
                    // Deduplicacion: si ya tenemos por id el mensaje (o texto identico del
                    // mismo remitente), lo ignoramos
                    val yaExiste = _mensajes.value.any { it.id == msgId || (it.remitente == r && it.texto == t) }

                    // Messages carrying miNombre are skipped because enviarMensaje already
                    // appended its local copy.
                    if (!yaExiste && r != miNombre) {
                        val efimero = MensajeEfimero(msgId, r, t)
                        _mensajes.value = _mensajes.value + efimero
                        alRecibirMensajeExterno?.invoke(efimero)
                    }
                }
            }
            .catch { it.printStackTrace() }
            .launchIn(scope)
    }

    fun enviarMensaje(remitente: String, texto: String) {
        if (texto.isBlank() || canal == null) return

        // Generar UUID consistente para agregarlo a la lista local y enviarlo al servidor
        val mensajeLocalId = UUID.randomUUID().toString()
        val msg = MensajeEfimero(mensajeLocalId, remitente, texto)
        // Appended before the broadcast, and kept even if the broadcast throws, since the catch
        // only prints.
        _mensajes.value = _mensajes.value + msg

        val payload = buildJsonObject {
            put("id", mensajeLocalId)
            put("remitente", remitente)
            put("texto", texto)
        }

        viewModelScope.launch {
            try {
                canal?.broadcast(
                    "nuevo_mensaje",
                    payload
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Empties the list only; the channel, listener and pruning loop keep running.
     */
    fun limpiarChat() {
        _mensajes.value = emptyList()
    }
}
