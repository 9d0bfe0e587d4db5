/*
 * Shows a TOTP key being entered and its live code, redrawn once a second. rememberTickingNow
 * supplies a clock that recomposes its caller on each whole second. TotpCodeLine turns that clock
 * into a code and the seconds left, and TotpCountdown draws those seconds as a ring. TotpKeyEditor
 * leaves the key text to its caller through value and onValueChange, parses it on each change, and
 * sends text from typing, the camera, an image file or a pasted image through one path. That path
 * tries an authenticator export first and a single key second, and may open an account picker or a
 * reminder to delete the image.
 */
package com.syrenex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrenex.res.Res
import com.syrenex.res.action_ok
import com.syrenex.res.cd_clear
import com.syrenex.res.cd_hide
import com.syrenex.res.cd_show
import com.syrenex.res.label_totp_key
import com.syrenex.res.totp_camera_denied
import com.syrenex.res.totp_delete_image_text
import com.syrenex.res.totp_delete_image_title
import com.syrenex.res.totp_import_unsupported
import com.syrenex.res.totp_key_hint
import com.syrenex.res.totp_key_invalid
import com.syrenex.res.totp_new_code_in
import com.syrenex.res.totp_no_qr
import com.syrenex.res.totp_paste_qr
import com.syrenex.res.totp_qr_from_image
import com.syrenex.res.totp_qr_not_key
import com.syrenex.res.totp_scan_qr
import com.syrenex.sys.epochMillis
import com.syrenex.totp.AuthenticatorExport
import com.syrenex.totp.ExportBatch
import com.syrenex.totp.TotpKey
import com.syrenex.totp.formatTotpCode

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

@Composable
fun rememberTickingNow(): Long {
    // The first reading is taken here so the first frame has a time before the effect's loop has
    // run.
    val now = remember { mutableLongStateOf(epochMillis()) }
    // Wakes on each whole second, so the digits and the ring change together.
    LaunchedEffect(Unit) {
        // The loop only stops when LaunchedEffect cancels its coroutine as this composable leaves
        // composition.
        while (true) {
            now.longValue = epochMillis()
            // Sleeps only until the next whole second. At 12_345_678 ms, 678 ms have passed, so it
            // sleeps 322 ms and wakes at 12_346_000; exactly on a second it sleeps the full 1_000
            // ms.
            delay(1_000 - now.longValue % 1_000)
        }
    }
    // Reading longValue here subscribes the caller, so every caller recomposes on each tick.
    return now.longValue
}

/* A live code with a countdown ring and a copy button. */
@Composable
fun TotpCodeLine(
    key: TotpKey,
    modifier: Modifier = Modifier,
) {
    val now = rememberTickingNow()
    // The clock changes every second, but this value only feeds the remember key below.
    val step = key.step(now)
    // The code is computed again only when the key or step changes; on the ticks in between, the
    // remembered code is reused.
    val code = remember(key, step) { key.code(now) }

    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = formatTotpCode(code),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp,
        )
        // Unlike the code, the seconds left are read fresh on every tick.
        TotpCountdown(secondsLeft = key.secondsLeft(now), period = key.period)
        Spacer(Modifier.width(4.dp))
        // The copy button gets the raw code, not the grouped text from formatTotpCode.
        CopyButton(code)
    }
}

/* A ring showing the time left in the current period, with the seconds in its
   middle; both turn to the error color in the last five seconds. */
@Composable
fun TotpCountdown(
    secondsLeft: Int,
    period: Int,
) {
    // The bound is inclusive, so with 5 seconds left the ring and numeral are already in the error
    // color.
    val accent = if (secondsLeft <= 5) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.primary
    }
    val track = MaterialTheme.colorScheme.outlineVariant
    // The spoken text is built again with each second, so a screen reader hears the current count.
    val announce = stringResource(Res.string.totp_new_code_in, secondsLeft)

    // The ring and the numeral are announced together as one description.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clearAndSetSemantics { contentDescription = announce },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(30.dp)) {
            // The stroke is converted to pixels for the canvas density; at density 2, 2.5 dp
            // becomes 5 px.
            val stroke = 2.5.dp.toPx()
            // A stroke is centered on its path, so the arc box is inset by half the stroke to keep
            // it inside the canvas. At 5 px on a 60 px canvas, the box is 55 px wide and starts at
            // 2.5 px.
            val inset = stroke / 2
            // A full circle in the track color lies under the progress arc.
            drawArc(
                color = track,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke),
            )
            // The arc starts at twelve o'clock and sweeps clockwise in proportion to the time
            // left. With 15 of 30 seconds it sweeps 180 degrees, so it shrinks as the period runs
            // out.
            drawArc(
                color = accent,
                startAngle = -90f,
                sweepAngle = 360f * secondsLeft / period,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
        // The Box centers the numeral over the ring.
        Text(
            text = secondsLeft.toString(),
            color = accent,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/* The field a TOTP key is entered in, with an eye to reveal what was typed, a
   button to clear it, and ways to read the key from a QR code: the camera where
   the platform has a scanner, an image file, and a pasted image where the
   clipboard can hold one. A valid key is shown back as its live code.

   `onExport` receives an authenticator export read from any of these sources;
   without it, the accounts in the export are taken one at a time.

   `note` is the caller's own text, shown below the generic guidance. */
@Composable
fun TotpKeyEditor(
    value: String,
    onValueChange: (String) -> Unit,
    onKeyRead: (TotpKey) -> Unit,
    onExport: ((ExportBatch, viaImage: Boolean) -> Unit)? = null,
    note: String? = null,
) {
    // The platform decides which key sources exist and provides file, clipboard, image and message
    // services.
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // Whether the key is shown in clear text.
    var revealed by remember { mutableStateOf(false) }
    // The camera is open only while this is set.
    var scanning by remember { mutableStateOf(false) }
    // Set when the camera was refused, so the guidance under the field says so.
    var cameraDenied by remember { mutableStateOf(false) }
    // Set after a key was read from an image, to remind the user to delete it.
    val remindToDelete = remember { mutableStateOf(false) }
    // An export with several accounts, waiting for the user to choose one.
    val picking = remember { mutableStateOf<ExportBatch?>(null) }
    // The key is parsed again only when the text changes; null covers both empty and unparseable
    // text.
    val key = remember(value) { TotpKey.parse(value) }
    // Strings are resolved here in composition because the callbacks below run outside it and
    // cannot call stringResource.
    val noQr = stringResource(Res.string.totp_no_qr)
    val notAKey = stringResource(Res.string.totp_qr_not_key)
    val unsupported = stringResource(Res.string.totp_import_unsupported)

    // Typed text and the camera go through the same path as images.
    fun takeText(text: String, viaImage: Boolean): Boolean =
        take(platform, text, viaImage, onExport, unsupported, onValueChange, onKeyRead, picking, remindToDelete)

    // The picked file is read as an image holding a QR code.
    val pickFile = platform.rememberOpenFile { picked ->
        if (picked != null) scope.launch {
            // The read runs in the composition's coroutine scope, so it is cancelled if the editor
            // leaves composition.
            openTotpKeyImage(
                platform, picked, noQr, notAKey, onExport, unsupported, onValueChange, onKeyRead, picking, remindToDelete,
            )
        }
    }

    // The field shows the caller's value; text reaches the caller only through the onValueChange
    // handler below.
    SlimOutlinedField(
        value = value,
        onValueChange = { typed ->
            /* Text that looks like an authenticator export is imported rather
               than typed; if it cannot be taken, it stays in the field. */
            if (AuthenticatorExport.looksLikeExport(typed)) {
                // When the export is taken, the raw export text never reaches the field; takeKey
                // may have written a normalized key instead.
                if (!takeText(typed, viaImage = false)) onValueChange(typed)
                return@SlimOutlinedField
            }
            onValueChange(typed)
        },
        label = stringResource(Res.string.label_totp_key),
        singleLine = true,
        keyboardType = KeyboardType.Password,
        visualTransformation = if (revealed || value.isEmpty()) {
            // Empty text is left unmasked so the label and hint read normally.
            VisualTransformation.None
        } else {
            // Otherwise the key stays masked until the eye is toggled.
            PasswordVisualTransformation()
        },
        isError = value.isNotBlank() && key == null,
        textStyle = LocalTextStyle.current,
        trailingIcon = if (value.isEmpty()) null else {
            {
                // The eye and clear buttons appear only while there is text.
                Row(verticalAlignment = Alignment.Top) {
                    PressScaleIconButton(onClick = { revealed = !revealed }) {
                        Icon(
                            if (revealed) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                            contentDescription = stringResource(
                                if (revealed) Res.string.cd_hide else Res.string.cd_show,
                            ),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Clearing also masks the key again, so the next key typed starts hidden.
                    PressScaleIconButton(onClick = {
                        onValueChange("")
                        revealed = false
                    }) {
                        Icon(
                            Icons.Default.Clear,
                            contentDescription = stringResource(Res.string.cd_clear),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
    )

    // Only one of three things shows: the live code for a valid key, an error for unparseable
    // text, or guidance and source buttons while the field is blank.
    when {
        key != null -> TotpCodeLine(key, Modifier.padding(start = 4.dp, top = 6.dp))
        value.isNotBlank() -> Text(
            text = stringResource(Res.string.totp_key_invalid),
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
        else -> {
            // After a camera refusal, the hint is replaced by the refusal text in the error color
            // until the scan button is pressed again.
            Text(
                text = stringResource(
                    if (cameraDenied) Res.string.totp_camera_denied else Res.string.totp_key_hint,
                ),
                modifier = Modifier.padding(start = 4.dp, top = 6.dp, end = 4.dp),
                color = if (cameraDenied) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // The caller's note follows the generic guidance.
            if (note != null) {
                Text(
                    text = note,
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The source buttons appear only while the field is blank, so they disappear once any
            // text is entered.
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Without a scanner on this platform the button is left out.
                if (platform.qrScanner != null) KeySourceButton(
                    icon = Icons.Default.QrCodeScanner,
                    text = stringResource(Res.string.totp_scan_qr),
                    modifier = Modifier.weight(1f),
                    onClick = {
                        cameraDenied = false
                        scanning = true
                    },
                )
                // Picking a file is offered on every platform, limited to image MIME types.
                KeySourceButton(
                    icon = Icons.Default.Image,
                    text = stringResource(Res.string.totp_qr_from_image),
                    modifier = Modifier.weight(1f),
                    onClick = { pickFile(arrayOf("image/*")) },
                )
                // Shown only where an image can be pasted.
                if (platform.canPasteImage) KeySourceButton(
                    icon = Icons.Default.ContentPaste,
                    text = stringResource(Res.string.totp_paste_qr),
                    modifier = Modifier.weight(1f),
                    onClick = {
                        val shot = platform.clipboardImage()
                        if (shot == null) {
                            // A clipboard with no image gets the same message as an image with no
                            // QR code.
                            platform.showMessage(noQr)
                            return@KeySourceButton
                        }
                        scope.launch {
                            pasteTotpKey(
                                platform, shot, noQr, notAKey, onExport, unsupported, onValueChange, onKeyRead,
                                picking, remindToDelete,
                            )
                        }
                    },
                )
            }
        }
    }

    // The gap follows whichever of the three branches was shown.
    Spacer(Modifier.height(14.dp))

    // The scanner is composed only while scanning is set. A code that take rejects keeps it open,
    // so scanning goes on until a usable code, a close or a refusal.
    if (scanning) {
        platform.qrScanner?.Scanner(
            onScan = { text -> takeText(text, viaImage = false).also { if (it) scanning = false } },
            onClose = { scanning = false },
            onError = {
                scanning = false
                cameraDenied = true
            },
        )
    }
    // Choosing clears picking first; a chosen account with no link closes the picker without
    // changing the field.
    picking.value?.let { batch ->
        ExportAccountPicker(
            batch = batch,
            onPick = { chosen ->
                picking.value = null
                chosen.link?.let { takeKey(it, onValueChange, onKeyRead) }
            },
            onDismiss = { picking.value = null },
        )
    }
    // The reminder waits until no picker is open, so the two dialogs never show at once. It stays
    // until dismissed.
    if (remindToDelete.value && picking.value == null) DeleteImageReminder { remindToDelete.value = false }
}

// Both parse and normalize must succeed, or the field and the caller are left untouched. The
// normalized text is written back before onKeyRead gets the parsed key.
private fun takeKey(text: String, onValueChange: (String) -> Unit, onKeyRead: (TotpKey) -> Unit): Boolean {
    val read = TotpKey.parse(text) ?: return false
    val normalized = TotpKey.normalize(text) ?: return false
    onValueChange(normalized)
    onKeyRead(read)
    return true
}

// A single key in an export is taken directly, several are offered to
// choose from, and an export with no usable key is reported.
private fun takeOneOf(
    platform: Platform,
    batch: ExportBatch,
    unsupported: String,
    onValueChange: (String) -> Unit,
    onKeyRead: (TotpKey) -> Unit,
    picking: MutableState<ExportBatch?>,
) {
    // Accounts without a link are dropped, so keys may be shorter than batch.keys.
    val keys = batch.keys.mapNotNull { it.link }
    when {
        keys.isEmpty() -> platform.showMessage(unsupported)
        // The single case counts every account, so an export of two accounts with only one
        // link still goes to the picker.
        batch.keys.size == 1 -> takeKey(keys.single(), onValueChange, onKeyRead)
        else -> picking.value = batch
    }
}

// Returns false only when the text is neither an export nor a key; an export always counts as
// taken.
internal fun take(
    platform: Platform,
    text: String,
    viaImage: Boolean,
    onExport: ((ExportBatch, Boolean) -> Unit)?,
    unsupported: String,
    onValueChange: (String) -> Unit,
    onKeyRead: (TotpKey) -> Unit,
    picking: MutableState<ExportBatch?>,
    remindToDelete: MutableState<Boolean>,
): Boolean {
    val batch = AuthenticatorExport.parse(text)
    when {
        // With onExport present, the whole export goes to the caller with its source, and this
        // returns before the reminder is set, so the caller decides about it.
        batch != null && onExport != null -> {
            onExport(batch, viaImage)
            return true
        }
        batch != null -> takeOneOf(platform, batch, unsupported, onValueChange, onKeyRead, picking)
        !takeKey(text, onValueChange, onKeyRead) -> return false
    }
    // Image sources set the reminder; camera and typed text pass viaImage = false.
    if (viaImage) remindToDelete.value = true
    return true
}

// Null means no QR code was found in the image; readable text that is not usable gets a
// different message.
internal fun takeImage(
    platform: Platform,
    noQr: String,
    notAKey: String,
    onExport: ((ExportBatch, Boolean) -> Unit)?,
    unsupported: String,
    onValueChange: (String) -> Unit,
    onKeyRead: (TotpKey) -> Unit,
    picking: MutableState<ExportBatch?>,
    remindToDelete: MutableState<Boolean>,
    text: String?,
) {
    if (text == null) platform.showMessage(noQr)
    else if (!take(platform, text, viaImage = true, onExport, unsupported, onValueChange, onKeyRead, picking, remindToDelete)) {
        platform.showMessage(notAKey)
    }
}

/**
 * The login line: the trimmed name first, then the trimmed username as a quieter tail,
 * separated by " · " when both are present.
 */
fun totpLoginLine(
    name: String,
    username: String,
    nameColor: Color,
    quietColor: Color,
): AnnotatedString = buildAnnotatedString {
    // Both parts are trimmed first, so a name of only spaces counts as absent. For example, name "
    // Mail " with an empty username gives just "Mail".
    val n = name.trim()
    val u = username.trim()
    if (n.isNotEmpty()) withStyle(SpanStyle(color = nameColor)) { append(n) }
    if (u.isNotEmpty()) withStyle(SpanStyle(color = quietColor, fontWeight = FontWeight.Normal)) {
        // The separator is added inside the quiet span, so it takes the quiet colour. It only
        // appears when a name precedes the username; a blank name with username "user1" yields
        // "user1".
        if (n.isNotEmpty()) append(" · ")
        append(u)
    }
}

@Composable
fun DeleteImageReminder(onDismiss: () -> Unit) {
    // The OK button and a dismiss outside the dialog both end it through the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PressScaleTextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.action_ok))
            }
        },
        title = { Text(stringResource(Res.string.totp_delete_image_title)) },
        text = { Text(stringResource(Res.string.totp_delete_image_text)) },
    )
}

/* Icon above a centered label of at most two lines. */
@Composable
private fun KeySourceButton(
    icon: ImageVector,
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier carries the weight that shares the row equally among the buttons that
    // are shown.
    PressScaleOutlinedButton(
        onClick = onClick,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The label sits below the icon, both centered.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The icon has no description because the label under it names the action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.height(4.dp))
            // Longer labels wrap to two lines at most, keeping the buttons in the row close in
            // height.
            Text(
                text = text,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
