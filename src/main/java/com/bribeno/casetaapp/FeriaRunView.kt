/*
 * Draws the Feria Run mini-game screen in Compose and forwards user input to a FeriaRunManager,
 * which holds all the state the screen reads: score, record, day cycle, runner position and
 * obstacle list. The stored record is loaded once when the screen enters composition and saved
 * from the game-over panel. While a run is active, a tap anywhere on the screen calls saltar. The
 * button in the bottom panel calls empezarJuego to start or restart a run. Positions of the sun,
 * moon, clouds, runner and obstacles are all derived from manager values inside offset lambdas, in
 * dp measured from the play area's edges.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the whole screen; onDismiss is invoked only from the "Volver al Real" column in the
 * header, so closing the game is left to the caller.
 */
@Composable
fun JuegoGitanaView(
    onDismiss: () -> Unit
) {
    // remember keeps the same manager across recompositions, so a run survives redraws; plain
    // remember, not rememberSaveable, means it is rebuilt after a configuration change.
    val juegoManager = remember { FeriaRunManager() }
    val context = LocalContext.current
    val hapticFeedback = LocalHapticFeedback.current
    // Density turns the dp positions computed in the offset lambdas below into whole pixels for
    // IntOffset.
    val density = LocalDensity.current

    // Keyed on Unit, the effect runs once when the screen enters composition, so the record is
    // read before the first run and is not reloaded on recomposition.
    LaunchedEffect(Unit) {
        juegoManager.cargarRecord(context)
    }

    // Calculamos el color del cielo segun el ciclo dia/noche
    val dia = juegoManager.cicloDia.toFloat()
    val noche = 1f - dia
    // Each channel blends linearly between two endpoints: cicloDia 0 gives (0.13, 0.53, 0.92), a
    // light blue, and cicloDia 1 gives (0.05, 0.10, 0.25), a dark navy; at 0.5 it is about (0.09,
    // 0.315, 0.585). cicloDia must stay within 0..1 so every channel stays a valid 0..1 component.
    val colorCielo = Color(
        red = 0.05f * dia + 0.13f * noche,
        green = 0.10f * dia + 0.53f * noche,
        blue = 0.25f * dia + 0.92f * noche
    )

    // One remembered interaction source with indication = null lets the full-screen tap target
    // work without drawing a ripple over the game.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(interactionSource = interactionSource, indication = null) {
                // Taps outside a run do nothing here; a run can only be started through the button
                // in the bottom panel.
                if (juegoManager.jugando) {
                    juegoManager.saltar(hapticFeedback)
                }
            }
    ) {
        // The column stacks the header, a fixed 300dp play area and a bottom panel that takes
        // whatever height remains.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Cabecera (HUD) ──────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 25.dp, vertical = 25.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(16.dp))
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = "FERIA RUN",
                        color = Color(0xFFFFA500),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(15.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = "${juegoManager.puntuacion}",
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                            Text(
                                text = "PUNTOS",
                                color = Color.Gray,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        VerticalDivider(modifier = Modifier.height(30.dp))

                        Column {
                            Text(
                                text = "${juegoManager.record}",
                                color = Color(0xFFFFA500),
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                            Text(
                                text = "RÉCORD",
                                color = Color(0xFFFFA500).copy(alpha = 0.8f),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // The header's right column is its own click target and the only place onDismiss
                // is called.
                Column(
                    modifier = Modifier.clickable { onDismiss() },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The "Volver" description gives this otherwise unlabelled icon a label for
                    // accessibility services.
                    Image(
                        painter = painterResource(id = R.drawable.caseta_icon),
                        contentDescription = "Volver",
                        modifier = Modifier.size(45.dp)
                    )
                    Text(
                        text = "Volver al Real",
                        color = Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // ── Caja de Juego ──────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp)
                    .height(300.dp)
                    .clip(RoundedCornerShape(35.dp))
                    .drawBehind {
                        // The blended sky colour fills the clipped play area behind every child,
                        // so the sun, moon and clouds are drawn over it.
                        drawRect(colorCielo)
                    }
            ) {
                // Sol y Luna
                Text(
                    text = "☀️",
                    fontSize = 40.sp,
                    modifier = Modifier.offset {
                        // Because the offset is computed in a lambda, the manager values read here
                        // are read while the element is placed, not while the screen is composed.
                        with(density) {
                            // Sun x runs from 300dp at cicloDia 0, through 0 at 0.5, to -300dp at
                            // 1, sliding left past the play area's start edge as the cycle
                            // advances.
                            IntOffset(
                                x = (300.0 - juegoManager.cicloDia * 600.0).dp.roundToPx(),
                                y = 50.dp.roundToPx()
                            )
                        }
                    }
                )
                Text(
                    text = "🌙",
                    fontSize = 35.sp,
                    modifier = Modifier.offset {
                        with(density) {
                            // The moon uses the same slope but starts 300dp further right: 600dp
                            // at cicloDia 0, 300dp at 0.5 and 0 at 1, so it trails the sun by half
                            // a cycle.
                            IntOffset(
                                x = (600.0 - juegoManager.cicloDia * 600.0).dp.roundToPx(),
                                y = 40.dp.roundToPx()
                            )
                        }
                    }
                )

                // Nubes flotando
                for (i in 0 until 3) {
                    Text(
                        text = "☁️",
                        fontSize = 30.sp,
                        color = Color.White.copy(alpha = 0.6f),
                        modifier = Modifier.offset {
                            with(density) {
                                // Base positions are (400 × i) mod 500, giving 0, 400 and 300dp
                                // for clouds 0, 1 and 2. The score modulo 600 is subtracted, so
                                // all three drift left together and jump back every 600 points;
                                // with a score of 250, cloud 1 sits at 150dp. Heights step through
                                // 50, 70 and 90dp.
                                IntOffset(
                                    x = (400f * i % 500f - juegoManager.puntuacion % 600f).dp.roundToPx(),
                                    y = (i * 20f + 50f).dp.roundToPx()
                                )
                            }
                        }
                    )
                }

                // Suelo (Arena) - 50dp
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .background(Color(0xFFF2D980))
                        .align(Alignment.BottomCenter)
                )
                // Línea de mar
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(Color(0xFFFFA500).copy(alpha = 0.4f))
                        .align(Alignment.BottomCenter)
                        .offset(y = (-50).dp)
                )

                // Dinosaurio / Resaca
                Image(
                    painter = painterResource(id = R.drawable.resaca),
                    contentDescription = null,
                    modifier = Modifier
                        .size(70.dp)
                        .align(Alignment.BottomStart)
                        .offset {
                            with(density) {
                                // Aligned bottom-start, a negative y moves the sprite up. Adding
                                // 50 lifts the 70dp sprite above the 50dp sand strip, so dinoY 0
                                // stands on the sand and dinoY 100 puts its base 150dp above the
                                // play area's bottom.
                                IntOffset(
                                    x = juegoManager.dinoX.dp.roundToPx(),
                                    y = -(juegoManager.dinoY + 50f).dp.roundToPx()
                                )
                            }
                        },
                    contentScale = ContentScale.Fit
                )

                // Obstáculos
                juegoManager.obstaculos.forEach { obs ->
                    Image(
                        painter = painterResource(id = obs.assetRes),
                        contentDescription = null,
                        modifier = Modifier
                            .size(60.dp)
                            .align(Alignment.BottomStart)
                            .offset {
                                with(density) {
                                    // Obstacles sit on the same baseline as the runner at dinoY 0,
                                    // 50dp up on the sand; only x comes from each obstacle, and
                                    // each draws its own assetRes at 60dp.
                                    IntOffset(
                                        x = obs.x.dp.roundToPx(),
                                        y = -50.dp.roundToPx()
                                    )
                                }
                            },
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // ── Panel de Control / Botones ──────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 15.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(topStart = 35.dp, topEnd = 35.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Two flags give three panels: jugando shows the tap hint; not jugando with
                // juegoTerminado shows the game-over message and a retry button; not jugando
                // without it shows the start button.
                if (!juegoManager.jugando) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (juegoManager.juegoTerminado) {
                            // The comparison uses >=, so a score that ties the record, such as 120
                            // against 120, is also announced as a new record.
                            Text(
                                text = if (juegoManager.puntuacion >= juegoManager.record) "¡NUEVO RÉCORD! 🎊" else "¡CUIDADO CON EL REBUJITO!",
                                color = if (juegoManager.puntuacion >= juegoManager.record) Color(0xFFFFA500) else Color.Red,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // Called directly during composition rather than from an effect, so it
                            // runs each time this game-over branch composes or recomposes, not
                            // once per finished run.
                            juegoManager.guardarRecord(context)
                        }

                        // This button is the only caller of empezarJuego on the screen, and it
                        // gives a long-press haptic before the call.
                        Button(
                            onClick = {
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                juegoManager.empezarJuego()
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (juegoManager.juegoTerminado) Color.Blue else Color(0xFFFFA500)
                            ),
                            contentPadding = PaddingValues(horizontal = 30.dp, vertical = 14.dp)
                        ) {
                            // Icon, colour and label all switch on juegoTerminado: refresh and
                            // "REINTENTAR" on a blue button after a run, a runner and "¡SALTA Y
                            // OLÉ!" on orange before the first one.
                            Icon(
                                imageVector = if (juegoManager.juegoTerminado) Icons.Default.Refresh else Icons.AutoMirrored.Filled.DirectionsRun,
                                contentDescription = null
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = if (juegoManager.juegoTerminado) "REINTENTAR" else "¡SALTA Y OLÉ!",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                } else {
                    // Shown only during a run, as a reminder that taps anywhere on the screen,
                    // caught by the root clickable, make the runner jump.
                    Text(
                        text = "TOCA PARA SALTAR",
                        color = Color.Gray.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 2.sp
                    )
                }
            }
        }
    }
}
