/*
 * Builds the profile tab from many FeriaViewModel state flows plus the jar level from a
 * RebujitoManager. It shows a sign-in card, or, once signed in with a loaded user, cards for the
 * avatar and name, the friend code with its QR, group mode and the chosen caseta, the compadres
 * list and the jar. Most taps here call view-model methods or set view-model flags. The delete,
 * account and caseta dialogs at the end are driven only by those flags, so closing one means
 * resetting the same flag. Only the avatar picker and the privacy sheet use local remembered
 * state.
 */
package com.bribeno.casetaapp

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.roundToInt

/**
 * Accent color for the titles, buttons, switch and icons throughout this file.
 */
private val rojoFeria = Color(0xFFCC1337)

/**
 * locationManager is read only when the group-mode switch is toggled, to pass its last known
 * location along with the new switch value.
 */
@Composable
fun PerfilScreen(vm: FeriaViewModel, locationManager: LocationManager, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Each flow is collected with the lifecycle, so collection pauses while the screen is not at
    // least started, and every emission recomposes through the delegated values.
    val isAuthenticated by vm.isAuthenticated.collectAsStateWithLifecycle()
    val user by vm.currentUser.collectAsStateWithLifecycle()
    val miNombre by vm.miNombre.collectAsStateWithLifecycle()
    val miAvatar by vm.miAvatar.collectAsStateWithLifecycle()
    val modoGrupito by vm.modoGrupito.collectAsStateWithLifecycle()
    val miCaseta by vm.miCasetaSeleccionada.collectAsStateWithLifecycle()
    val compadres by vm.misCompadres.collectAsStateWithLifecycle()
    val limite by vm.limiteCompadres.collectAsStateWithLifecycle()
    val codigoAmigo by vm.nuevoAmigoCodigo.collectAsStateWithLifecycle()
    val compadreABorrar by vm.compadreABorrar.collectAsStateWithLifecycle()
    val mostrandoBuscador by vm.mostrandoBuscadorCaseta.collectAsStateWithLifecycle()
    val mostrandoAlertaEliminar by vm.mostrandoAlertaEliminar.collectAsStateWithLifecycle()
    // viewModel() returns the RebujitoManager kept by the nearest ViewModelStoreOwner, so the jar
    // level survives recomposition and configuration changes instead of restarting.
    val rebujitoManager: RebujitoManager = viewModel()
    val nivelRebujito by rebujitoManager.estadoRebujito.collectAsStateWithLifecycle()
    // These local UI flags are lost when the screen leaves composition, unlike the view-model
    // flags that drive the other dialogs.
    var eligiendoAvatar by remember { mutableStateOf(false) }
    var mostrandoPrivacidad by remember { mutableStateOf(false) }

    // verticalScroll comes before the paddings, so the status-bar inset and the 16 dp padding
    // belong to the scrolled content and move with it.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("MI PERFIL", fontSize = 24.sp, fontWeight = FontWeight.Black, color = rojoFeria)

        // Copying the delegated user into a local val lets the null check below smart-cast u,
        // which a by-delegated property cannot do.
        val u = user
        // Either condition alone shows the sign-in card; the profile cards need both an
        // authenticated session and a loaded user.
        if (!isAuthenticated || u == null) {
            TarjetaPerfil {
                Text("🎪", fontSize = 50.sp)
                Text("Entra para ver a tus compadres en el radar y guardar tu perfil.", color = Color.Gray)
                Button(onClick = { vm.iniciarSesionConGoogle(context) }, colors = ButtonDefaults.buttonColors(containerColor = rojoFeria)) {
                    Text("Iniciar sesión con Google", fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // The same code guardarAjustesPerfil writes to perfiles.codigo.
            val miCodigo = "FER-" + u.id.take(8).uppercase()
            // Keying remember on miCodigo builds the 400 x 400 QR bitmap once per code rather than
            // on every recomposition. For example, an id starting with a1b2c3d4 gives FER-A1B2C3D4
            // and a single bitmap for it.
            val qr = remember(miCodigo) { generarQR(miCodigo) }

            TarjetaPerfil {
                // Tapping the avatar circle toggles the emoji picker row below it.
                Box(
                    modifier = Modifier.size(90.dp).clip(CircleShape).background(rojoFeria.copy(0.1f)).clickable { eligiendoAvatar = !eligiendoAvatar },
                    contentAlignment = Alignment.Center
                ) { Text(miAvatar, fontSize = 50.sp) }
                if (eligiendoAvatar) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Picking an emoji sends it to actualizarAvatar and closes the picker in
                        // the same tap.
                        listOf("💃", "🕺", "🐴", "🍷", "🌹", "🎸").forEach { emoji ->
                            Text(emoji, fontSize = 30.sp, modifier = Modifier.clickable { vm.actualizarAvatar(emoji); eligiendoAvatar = false })
                        }
                    }
                }
                // Every keystroke goes to actualizarNombre. guardarAjustesPerfil runs only on the
                // keyboard Done action or the check icon, and both also clear focus.
                OutlinedTextField(
                    value = miNombre,
                    onValueChange = { vm.actualizarNombre(it) },
                    label = { Text("Tu nombre") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { vm.guardarAjustesPerfil(); focusManager.clearFocus() }),
                    trailingIcon = {
                        IconButton(onClick = { vm.guardarAjustesPerfil(); focusManager.clearFocus() }) {
                            Icon(Icons.Filled.Check, contentDescription = "Guardar nombre", tint = rojoFeria)
                        }
                    }
                )
            }

            TarjetaPerfil {
                Text("MI CÓDIGO DE COMPADRE", fontSize = 12.sp, fontWeight = FontWeight.Black, color = Color.Gray)
                Text(miCodigo, fontSize = 22.sp, fontWeight = FontWeight.Black, color = rojoFeria)
                // The 400-pixel bitmap is scaled down into a 180 dp square.
                Image(bitmap = qr, contentDescription = "QR de $miCodigo", modifier = Modifier.size(180.dp))
            }

            TarjetaPerfil {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Modo Grupito", fontWeight = FontWeight.Bold)
                        Text("Avisa a tus compadres de dónde estás", fontSize = 12.sp, color = Color.Gray)
                    }
                    // checked mirrors modoGrupito from the view model, so the switch moves only if
                    // gestionarToggleGrupito changes that flow. That call receives the requested
                    // state and the current value of lastLocation at the moment of the tap.
                    Switch(
                        checked = modoGrupito,
                        onCheckedChange = { vm.gestionarToggleGrupito(it, locationManager.lastLocation.value) },
                        colors = SwitchDefaults.colors(checkedTrackColor = rojoFeria)
                    )
                }
                // clip comes before clickable so the ripple follows the rounded corners, and
                // padding comes after it so the 8 dp margin is part of the touch area. A tap only
                // raises mostrandoBuscadorCaseta, which opens the dialog further down.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { vm.mostrandoBuscadorCaseta.value = true }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Mi caseta", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(miCaseta, color = rojoFeria, fontWeight = FontWeight.Bold)
                }
            }

            TarjetaPerfil {
                // Shows the current compadres against the view model's limit; for example, 3 of 10
                // reads COMPADRES 3/10.
                Text("COMPADRES ${compadres.size}/$limite", fontSize = 12.sp, fontWeight = FontWeight.Black, color = Color.Gray)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The typed code lives in the view model's nuevoAmigoCodigo flow rather than
                    // in local state, and Añadir calls anadirCompadre with no argument.
                    OutlinedTextField(
                        value = codigoAmigo,
                        onValueChange = { vm.nuevoAmigoCodigo.value = it },
                        placeholder = { Text("FER-XXXXXXXX") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(16.dp)
                    )
                    Button(onClick = { vm.anadirCompadre() }, colors = ButtonDefaults.buttonColors(containerColor = rojoFeria)) { Text("Añadir") }
                }
                // Scanning only raises mostrandoScanner; no scanner is composed on this screen.
                OutlinedButton(onClick = { vm.mostrandoScanner.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Icon(Icons.Filled.QrCodeScanner, contentDescription = null, tint = rojoFeria)
                    Spacer(Modifier.size(8.dp))
                    Text("Escanear", color = rojoFeria)
                }
                // One row per compadre is composed eagerly inside the scrolling column rather than
                // lazily.
                compadres.forEach { compadre ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(compadre.avatar, fontSize = 28.sp)
                        Text(compadre.nombre, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // The delete icon only records which compadre to remove; removal waits for
                        // the confirmation dialog below.
                        IconButton(onClick = { vm.compadreABorrar.value = compadre }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Eliminar a ${compadre.nombre}", tint = Color.Gray)
                        }
                    }
                }
            }

            TarjetaPerfil {
                Text("LA JARRA DE REBUJITO", fontSize = 12.sp, fontWeight = FontWeight.Black, color = Color.Gray)
                // Clip and border use the same shape, so the fill is cut exactly along the drawn
                // outline of the jar. Each tap calls beberRebujito with the user's id.
                Box(
                    modifier = Modifier.size(90.dp, 130.dp)
                        .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp, topStart = 8.dp, topEnd = 8.dp))
                        .border(3.dp, Color.LightGray, RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp, topStart = 8.dp, topEnd = 8.dp))
                        .clickable { rebujitoManager.beberRebujito(u.id) },
                    contentAlignment = Alignment.Center
                ) {
                    // The fill grows from the bottom as a fraction of the jar height, so it
                    // expects a level between 0 and 1; for example, 0.5 fills 65 of the 130 dp.
                    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(nivelRebujito.toFloat()).background(Color(0xFFF4D35E)))
                    Text("🍋", fontSize = 30.sp)
                }
                // Shows the same level as a rounded percentage; for example, 0.456 becomes 45.6
                // and displays 46 %.
                Text("${(nivelRebujito * 100).roundToInt()} %", fontWeight = FontWeight.Black, color = rojoFeria)
                Text("Toca la jarra para echar un trago", fontSize = 12.sp, color = Color.Gray)
                TextButton(onClick = { rebujitoManager.reponerJarra(u.id) }) { Text("Reponer jarra", color = rojoFeria) }
            }

            OutlinedButton(onClick = { vm.signOut() }, modifier = Modifier.fillMaxWidth()) { Text("Cerrar sesión", color = rojoFeria) }
            // Unlike sign-out, account deletion first raises mostrandoAlertaEliminar and waits for
            // the confirmation dialog.
            TextButton(onClick = { vm.mostrandoAlertaEliminar.value = true }) { Text("Eliminar cuenta", color = Color.Gray) }
        }

        // This menu card sits outside the login branch, so signed-out users see it too. The first
        // three entries raise view-model flags, and the last raises a local one.
        TarjetaPerfil {
            BotonPerfil("🎶 Cancionero") { vm.mostrandoSevillanas.value = true }
            BotonPerfil("🏃 Feria Run") { vm.mostrandoJuego.value = true }
            BotonPerfil("❓ Preguntas frecuentes") { vm.mostrandoFAQ.value = true }
            BotonPerfil("🔒 Privacidad") { mostrandoPrivacidad = true }
        }

        // Room for the floating tab bar, which ContentView doesn't leave for this tab.
        Spacer(Modifier.height(88.dp))
    }

    // The dialog is shown while compadreABorrar holds a compadre, and every way out clears it.
    // Confirming first passes that compadre's id to eliminarCompadre.
    compadreABorrar?.let { compadre ->
        AlertDialog(
            onDismissRequest = { vm.compadreABorrar.value = null },
            title = { Text("¿Eliminar a ${compadre.nombre}?") },
            text = { Text("Dejaréis de ser compadres y no os veréis en el radar.") },
            confirmButton = {
                TextButton(onClick = { vm.eliminarCompadre(compadre.id); vm.compadreABorrar.value = null }) { Text("Eliminar", color = rojoFeria) }
            },
            dismissButton = { TextButton(onClick = { vm.compadreABorrar.value = null }) { Text("Cancelar") } }
        )
    }

    // Dismissing and Cancel reset mostrandoAlertaEliminar, while Eliminar calls eliminarCuenta.
    if (mostrandoAlertaEliminar) {
        AlertDialog(
            onDismissRequest = { vm.mostrandoAlertaEliminar.value = false },
            title = { Text("¿Eliminar tu cuenta?") },
            text = { Text("Se borrará tu perfil. Esta acción no se puede deshacer.") },
            confirmButton = { TextButton(onClick = { vm.eliminarCuenta() }) { Text("Eliminar", color = rojoFeria) } },
            dismissButton = { TextButton(onClick = { vm.mostrandoAlertaEliminar.value = false }) { Text("Cancelar") } }
        )
    }

    // The caseta picker is composed only while the flag is set, so its remembered search text
    // starts empty each time it opens.
    if (mostrandoBuscador) {
        BuscadorCasetaDialog(vm)
    }

    if (mostrandoPrivacidad) {
        // usePlatformDefaultWidth = false together with fillMaxSize turns the privacy text into a
        // full-screen sheet. PrivacyView's callback clears the local flag to close it.
        Dialog(onDismissRequest = { mostrandoPrivacidad = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(modifier = Modifier.fillMaxSize()) { PrivacyView { mostrandoPrivacidad = false } }
        }
    }
}

/**
 * Lists the casetas whose nombre contains the search text, ignoring case; an empty search keeps
 * them all. The callback given to BuscadorItemContent selects the caseta and clears
 * mostrandoBuscadorCaseta, the same flag that Cerrar and outside dismissal clear.
 */
@Composable
private fun BuscadorCasetaDialog(vm: FeriaViewModel) {
    val casetas by vm.casetas.collectAsStateWithLifecycle()
    var busqueda by remember { mutableStateOf("") }
    // The filter is recomputed on every recomposition, so each keystroke re-filters at once; for
    // example, a search for "real" matches both "La Real" and "REAL".
    val filtradas = casetas.filter { it.nombre.contains(busqueda, ignoreCase = true) }
    val contenido = BuscadorItemContent(filtradas) { vm.seleccionarCaseta(it); vm.mostrandoBuscadorCaseta.value = false }

    Dialog(onDismissRequest = { vm.mostrandoBuscadorCaseta.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("ELIGE TU CASETA", fontSize = 20.sp, fontWeight = FontWeight.Black, color = rojoFeria, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.mostrandoBuscadorCaseta.value = false }) { Text("Cerrar") }
                }
                OutlinedTextField(
                    value = busqueda,
                    onValueChange = { busqueda = it },
                    placeholder = { Text("Buscar caseta...") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(26.dp)
                )
                LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // count, key and contentType are all built from filtradas, so the index handed
                    // to Content, its key and its type refer to the same caseta. LazyColumn
                    // rejects duplicate keys, so caseta ids must be distinct within the filtered
                    // list.
                    items(
                        count = filtradas.size,
                        key = BuscadorItemKeyLookup({ c: Caseta -> c.id }, filtradas)::invoke,
                        contentType = BuscadorItemContentTypeLookup(BuscadorItemDefaultContentType, filtradas)
                    ) { index -> with(contenido) { Content(index) } }
                }
            }
        }
    }
}

/**
 * Shared card frame: full width, 24 dp rounded corners and content centered in a column spaced 10
 * dp apart. The ColumnScope receiver lets callers use column-scoped modifiers.
 */
@Composable
private fun TarjetaPerfil(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content
        )
    }
}

/**
 * The button spans the card and the inner Text also fills the width, so with default alignment the
 * label starts at the left edge instead of being centered.
 */
@Composable
private fun BotonPerfil(texto: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(texto, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
    }
}

/** The QR of a text as a black-on-white bitmap, one pixel per cell of QRCodeWriter's matrix. */
private fun generarQR(texto: String, lado: Int = 400): ImageBitmap {
    // ZXing encodes the text into a BitMatrix sized to the requested lado by lado, with a white
    // quiet-zone margin around the code.
    val matriz = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado)
    // Pixels are filled row by row: index i maps to column i % lado and row i / lado. For example,
    // with lado 400, i = 401 reads cell (1, 1).
    val pixeles = IntArray(lado * lado) { i -> if (matriz.get(i % lado, i / lado)) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    // createBitmap takes this row-major color array with the same width and height, and
    // asImageBitmap wraps the result for Compose's Image.
    return Bitmap.createBitmap(pixeles, lado, lado, Bitmap.Config.ARGB_8888).asImageBitmap()
}
