/*
 * Renders a sponsored banner card from a BannerModel. The background and text colours come from
 * the model's optional colour fields, falling back to white and black, and a tap on the card opens
 * the model's URL through an ACTION_VIEW intent. The card splits its width 1:2 between an image
 * (or a placeholder icon) and a text column. That column holds the tagline, product type, title,
 * summary and legal text, each drawn only when present. DashedDivider draws the dashed rule above
 * the legal text, tinted from the same text colour, and a fixed "PATROCINADO" caption sits below
 * the card.
 */
package com.bribeno.casetaapp

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun BannerPatrocinadorView(banner: BannerModel) {
    // The context is read here, during composition, because the clickable lambda runs later as an
    // event callback, where LocalContext.current cannot be read.
    val context = LocalContext.current
    // The elvis fallback applies whenever the expression before it is null, so a null colour field
    // gives white here and black on the next line; toColor is called only on non-null strings.
    val colorFondo = banner.color_fondo?.toColor() ?: Color.White
    val colorTexto = banner.color_texto?.toColor() ?: Color.Black

    // Alignment.End matters only for children narrower than the column: the full-width card is
    // unaffected, while the footer caption is pushed to the right edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End
    ) {
        // TARJETA PRINCIPAL
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .height(135.dp) // alto fijo
                .shadow(6.dp, RoundedCornerShape(16.dp))
                .clickable {
                    // A null url_string makes a tap do nothing.
                    banner.url_string?.let { urlStr ->
                        try {
                            // Uri.parse does not validate the string, so a URL that no installed
                            // activity can handle makes startActivity throw; the catch below
                            // absorbs that.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlStr))
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // The failure is only printed to standard output, and the user sees no
                            // message.
                            println("❌ Error abriendo URL: ${e.message}")
                        }
                    }
                },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorFondo
            )
        ) {
            // The weights 1f and 2f give the image a third of the card width and the text two
            // thirds; for example, a 360dp-wide card gives 120dp and 240dp.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // IZQUIERDA: Imagen / Icono
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // isNullOrEmpty sends both null and "" to the placeholder branch, so an empty
                    // URL never reaches the image loader.
                    if (!banner.imagen_url.isNullOrEmpty()) {
                        // Crop scales the image to fill the 135dp-high box and trims what
                        // overflows; the Box's clip rounds only the left corners so the image
                        // follows the card's own rounded shape.
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(banner.imagen_url)
                                .crossfade(true)
                                .build(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Icono genérico, haya o no icono en el banner
                        // The tint comes from colorTexto at 30% alpha, so the placeholder follows
                        // the banner's text colour.
                        Icon(
                            imageVector = Icons.Default.Image,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            tint = colorTexto.copy(alpha = 0.3f)
                        )
                    }
                }

                // MEDIA: Contenido
                Column(
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxHeight()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    // ETIQUETA Y TÍTULO
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The tagline, a separator dot and the product type share one row with 4dp
                        // gaps.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // The tagline is uppercased and drawn at 9sp and 60% alpha, lighter
                            // and smaller than the product type.
                            banner.tagline?.let {
                                Text(
                                    text = it.uppercase(),
                                    color = colorTexto.copy(alpha = 0.6f),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 1.5.sp
                                )
                            }
                            // The dot appears only when both neighbours are non-empty, so a banner
                            // with just one of the two labels shows no stray separator.
                            if (!banner.tagline.isNullOrEmpty() && !banner.tipo_producto.isNullOrEmpty()) {
                                Text(
                                    text = "·",
                                    color = colorTexto.copy(alpha = 0.6f),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                            // The product type uses 10sp at 80% alpha, making it the stronger of
                            // the two labels.
                            banner.tipo_producto?.let {
                                Text(
                                    text = it.uppercase(),
                                    color = colorTexto.copy(alpha = 0.8f),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // maxLines = 1 keeps a long title to a single line in the fixed-height
                        // card; the text beyond it is cut off.
                        banner.titulo?.let {
                            Text(
                                text = it,
                                color = colorTexto,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = FontFamily.Serif,
                                maxLines = 1
                            )
                        }

                        // The summary uses 11sp text on a 14sp line height at 85% alpha, giving
                        // compact spacing when it wraps over several lines.
                        banner.resumen?.let {
                            Text(
                                text = it,
                                color = colorTexto.copy(alpha = 0.85f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium,
                                lineHeight = 14.sp
                            )
                        }
                    }

                    // LEGAL (abajo)
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The divider is drawn even when texto_legal is null. The parent column's
                        // SpaceBetween pushes this block to the bottom of the card and the title
                        // block to the top.
                        DashedDivider(color = colorTexto.copy(alpha = 0.3f))
                        banner.texto_legal?.let {
                            Text(
                                text = it,
                                color = colorTexto.copy(alpha = 0.5f),
                                fontSize = 7.sp,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Start
                            )
                        }
                    }
                }
            }
        }

        // PIE DE PÁGINA
        Text(
            text = "PATROCINADO",
            modifier = Modifier.padding(top = 4.dp, end = 4.dp),
            color = Color.Gray.copy(alpha = 0.7f),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Draws a full-width horizontal dashed line, 1dp high, in the given colour.
 */
@Composable
fun DashedDivider(color: Color) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        // The intervals are 10 pixels of dash and 10 of gap, in raw pixels rather than dp, so the
        // dashes look shorter on denser screens. A phase of 0 starts with a dash at the left edge.
        val pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        // The line runs along y = 0, the top edge of the canvas. The stroke width converts 1.5dp
        // to pixels with the current density, for example 4.5px at density 3.
        drawLine(
            color = color,
            start = Offset(0f, 0f),
            end = Offset(size.width, 0f),
            strokeWidth = 1.5.dp.toPx(),
            pathEffect = pathEffect
        )
    }
}
