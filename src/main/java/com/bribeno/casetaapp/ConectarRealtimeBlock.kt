/*
 * Opens the realtime channel, then connects the ephemeral chat and three listeners to it. invoke
 * first subscribes and waits for the subscription. It then connects chatEfimeroManager to the same
 * channel, using the view model's scope and current name, and sets its callback for incoming
 * messages. Finally it launches one coroutine per flow in the given scope, covering check-ins,
 * profile updates and friend inserts. invoke returns once these are started, while the collectors
 * keep running in that scope.
 */
package com.bribeno.casetaapp

import androidx.lifecycle.viewModelScope
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

@Suppress("DEPRECATION", "UNUSED_ANONYMOUS_PARAMETER", "EXPERIMENTAL_API_USAGE")
internal class ConectarRealtimeBlock(
    private val canal: RealtimeChannel,
    private val model: FeriaViewModel,
    private val cambiosCheckins: Flow<PostgresAction.Insert>,
    private val user: UserInfo,
    private val cambiosPerfiles: Flow<PostgresAction.Update>,
    private val cambiosAmigos: Flow<PostgresAction.Insert>
) {
    companion object {
        /**
         * Raises a chat notice only while the chat screen is hidden, so a message already visible
         * in the open chat does not also trigger an alert.
         */
        fun mostrarAvisoSiChatCerrado(model: FeriaViewModel, efimero: MensajeEfimero) {
            if (!model.mostrandoChat.value) {
                model.lanzarAvisoMensajeChat(efimero.remitente, efimero.texto)
            }
        }
    }

    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Waiting for the subscription means the chat and collectors below start only on a
            // subscribed channel. If subscribing throws, none of them are set up.
            canal.subscribe(blockUntilSubscribed = true)
            println("✅ Túnel Realtime abierto (Modo Alta Estabilidad + Chat Android)")

            // Conectamos el Chat Efímero al mismo canal
            model.chatEfimeroManager.conectar(
                canal,
                model.viewModelScope,
                model.miNombre.value
            )

            // Ponemos el gatillo de notificaciones
            model.chatEfimeroManager.alRecibirMensajeExterno = { efimero ->
                mostrarAvisoSiChatCerrado(model, efimero)
            }

            // 1. ESCUCHAR MIS NOTIFICACIONES
            scope.launch {
                collectCheckIns(cambiosCheckins, user, model)
            }

            // 2. ESCUCHAR AMIGOS / PRIVACIDAD
            scope.launch {
                PerfilesCollectorBlock(cambiosPerfiles, user, model)()
            }

            // 3. ESCUCHAR SOLICITUDES DE AMISTAD
            scope.launch {
                AmigosCollectorBlock(cambiosAmigos, model)()
            }

        } catch (e: Exception) {
            // Exceptions are only printed, so any listeners after the failing step stay unstarted.
            println("❌ Realtime Error: ${e.message}")
        }
    }
}
