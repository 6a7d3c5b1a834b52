/*
 * Holds fixed composable content for the map tab: map markers, standalone icons with spoken
 * labels, and short icon-plus-text labels. Each value is a lambda stored in a val, so every access
 * returns the same instance rather than a new lambda. The RowScope-typed ones can only be invoked
 * where a RowScope receiver is supplied, such as inside a Row or a slot that provides one. They
 * share no state with one another.
 */
package com.bribeno.casetaapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Kotlin builds every val here together the first time any member of the object is accessed.
 * Internal visibility keeps them inside this module.
 */
internal object ComposableSingletonsMapTabViewKt {
  /**
   * Passes the literal true to CasetaAnnotationView; what that flag selects is decided there.
   */
  internal val lambdaCasetaMarker: @Composable() () -> Unit =
    {
      com.bribeno.casetaapp.CasetaAnnotationView(true)
    }

  // Blue circular marker with a white info icon on top
  internal val lambdaServicioMarker: @Composable() () -> Unit =
    {
      Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
        // Drawn before the icon so it sits underneath. The icon is 16dp inside a 28dp circle, both
        // centred, which leaves (28 - 16) / 2 = 6dp of blue on each side.
        Box(
          modifier = androidx.compose.ui.Modifier.size(28.dp).background(androidx.compose.ui.graphics.Color.Blue, androidx.compose.foundation.shape.CircleShape))
        // A null contentDescription means screen readers skip this icon.
        androidx.compose.material3.Icon(
          imageVector = androidx.compose.material.icons.Icons.Filled.Info,
          contentDescription = null,
          modifier = androidx.compose.ui.Modifier.size(16.dp),
          tint = androidx.compose.ui.graphics.Color.White)
      }
    }

  /**
   * The enclosing Row lays these out left to right: an 18dp icon, a 6dp gap, then the text. The
   * icon and text are both red so they read as one control.
   */
  internal val lambdaLimpiarRuta: @Composable() RowScope.() -> Unit =
    {
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Filled.Clear,
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(18.dp),
        tint = androidx.compose.ui.graphics.Color.Red)
      androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(6.dp))
      androidx.compose.material3.Text(text = "Limpiar", color = androidx.compose.ui.graphics.Color.Red)
    }

  /**
   * Differs from lambdaLimpiarRuta only in the smaller Close icon and bold text, so edit both if
   * the two "Limpiar" labels should match.
   */
  internal val lambdaLimpiar: @Composable() RowScope.() -> Unit =
    {
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Close,
        contentDescription = null,
        modifier = androidx.compose.ui.Modifier.size(16.dp),
        tint = androidx.compose.ui.graphics.Color.Red)
      androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(6.dp))
      androidx.compose.material3.Text(text = "Limpiar", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = androidx.compose.ui.graphics.Color.Red)
    }

  /**
   * These standalone icons have no text beside them, so their contentDescription is the only label
   * a screen reader announces.
   */
  internal val lambdaRefreshIcon: @Composable() () -> Unit =
    {
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Refresh,
        contentDescription = "Actualizar Radar",
        tint = androidx.compose.ui.graphics.Color.Blue)
    }

  internal val lambdaMyLocationIcon: @Composable() () -> Unit =
    {
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.MyLocation,
        contentDescription = "Mi Ubicación",
        tint = androidx.compose.ui.graphics.Color.Blue)
    }

  internal val lambdaServiciosIcon: @Composable() () -> Unit =
    {
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.AutoMirrored.Filled.ListAlt,
        contentDescription = "Servicios",
        tint = androidx.compose.ui.graphics.Color.Blue)
    }

  /**
   * Has the same icon, tint and description as lambdaCloseCompadreIcon and lambdaCloseServicioIcon,
   * but they are separate instances. Changing one leaves the others as they are.
   */
  internal val lambdaCloseCasetaIcon: @Composable() () -> Unit =
    {
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Cancel,
        contentDescription = "Cerrar",
        tint = androidx.compose.ui.graphics.Color.Gray)
    }

  internal val lambdaCloseCompadreIcon: @Composable() () -> Unit =
    {
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Cancel,
        contentDescription = "Cerrar",
        tint = androidx.compose.ui.graphics.Color.Gray)
    }

  /**
   * Neither the icon nor the text sets a colour, so both take the colour supplied by their
   * surroundings. The gap is 8dp, not the 6dp used in the Limpiar labels.
   */
  internal val lambdaCentrarLabel: @Composable() RowScope.() -> Unit =
    {
      androidx.compose.material3.Icon(imageVector = androidx.compose.material.icons.Icons.Default.MyLocation, contentDescription = null)
      androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
      androidx.compose.material3.Text(text = "Centrar en el mapa", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
    }

  /**
   * This is the third copy of the grey Cancel icon, so any change to one copy has to be repeated
   * in the other two.
   */
  internal val lambdaCloseServicioIcon: @Composable() () -> Unit =
    {
      androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Default.Cancel,
        contentDescription = "Cerrar",
        tint = androidx.compose.ui.graphics.Color.Gray)
    }

  /**
   * Plain blue text with no icon. It is still typed with a RowScope receiver, so it fits the same
   * kind of slot as the icon-plus-text labels.
   */
  internal val lambdaCerrarServiciosLabel: @Composable() RowScope.() -> Unit =
    {
      androidx.compose.material3.Text(text = "Cerrar", color = androidx.compose.ui.graphics.Color.Blue)
    }
}
