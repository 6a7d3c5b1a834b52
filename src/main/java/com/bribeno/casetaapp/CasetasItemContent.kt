/*
 * Draws one row of the casetas list: at some positions a sponsor banner and a spacer come first,
 * then the caseta card. The view model handles card taps for the map, favourites and check-in.
 * Sharing builds a plain-text send intent and starts it through a chooser from the given context.
 */
package com.bribeno.casetaapp

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.log2

@Composable
fun LazyItemScope.CasetasItemContent(
    caseta: Caseta,
    index: Int,
    vm: FeriaViewModel,
    miUbicacionState: State<Location?>,
    context: Context,
    banners: List<BannerModel>,
    misFavoritos: Set<String>,
    isAuthenticated: Boolean
) {
    // Se lee del estado en cada acceso, también al pulsar
    val miUbicacion by miUbicacionState

    if (tocaMostrarBanner(index) && banners.isNotEmpty()) {
        // El banner a mostrar rota según el logaritmo en base 2 de la posición
        val bannerIndex = log2(index.toDouble()).toInt()
        // The banner index wraps over the list. For example, index 8 gives log2 = 3, which picks
        // banner 0 when there are 3 banners, and index 5 gives 2 after truncation.
        val adIndex = bannerIndex % banners.size

        BannerPatrocinadorView(banners[adIndex])
        Spacer(modifier = Modifier.height(10.dp))
    }

    // A caseta counts as a favourite when its name is in misFavoritos, and check-in is also keyed
    // by that name.
    CasetaCardView(
        caseta = caseta,
        miUbicacion = miUbicacion,
        isFavorito = misFavoritos.contains(caseta.nombre),
        estaAutenticado = isAuthenticated,
        onToqueMapa = { vm.irAlMapa(caseta, miUbicacion) },
        onToqueCorazon = { vm.toggleFavorito(context, caseta) },
        onToqueFichar = { vm.hacerCheckIn(caseta.nombre) },
        onToqueCompartir = {
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    "¡Vente a la caseta ${caseta.nombre} (${caseta.numero}) en la calle ${caseta.calle}" +
                        "!\nTe espero allí. \uD83D\uDCCD Descarga la App: https://feria-app.example"
                )
                // The plain-text MIME type and a null chooser title let the user pick any app that
                // accepts shared text.
                type = "text/plain"
            }
            context.startActivity(Intent.createChooser(intent, null))
        }
    )
}
