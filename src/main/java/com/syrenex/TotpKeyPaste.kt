/*
 * Pasted-image path for a TOTP key. The QR is decoded on the default dispatcher. If the decoded
 * text parses as a key or as an authenticator export, the clipboard is cleared. The result, which
 * may be null, then goes to takeImage together with the caller's messages, callbacks and states.
 */
package com.syrenex

import androidx.compose.runtime.MutableState

import com.syrenex.totp.ArgbImage
import com.syrenex.totp.AuthenticatorExport
import com.syrenex.totp.ExportBatch
import com.syrenex.totp.QrReader
import com.syrenex.totp.TotpKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a TOTP key from a pasted clipboard image: finds any QR in it and acts on the result.
 */
internal suspend fun pasteTotpKey(
    platform: Platform,
    image: ArgbImage,
    noQr: String,
    notAKey: String,
    onExport: ((ExportBatch, Boolean) -> Unit)?,
    unsupported: String,
    onValueChange: (String) -> Unit,
    onKeyRead: (TotpKey) -> Unit,
    picking: MutableState<ExportBatch?>,
    remindToDelete: MutableState<Boolean>,
) {
    // QR scanning is CPU work, so it runs on Dispatchers.Default and not on the calling thread.
    val qr = withContext(Dispatchers.Default) { QrReader.read(image) }

    // Clear the clipboard once its image held a QR with a key or an export.
    if (qr != null && (TotpKey.parse(qr) != null || AuthenticatorExport.parse(qr) != null)) {
        platform.clearClipboard()
    }

    // A null qr is passed on here just as a decoded one is.
    takeImage(platform, noQr, notAKey, onExport, unsupported, onValueChange, onKeyRead, picking, remindToDelete, qr)
}
