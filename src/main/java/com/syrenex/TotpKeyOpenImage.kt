/*
 * Opened-file path for a TOTP key image. The picked file's bytes are read and turned into pixels
 * on ioDispatcher, and then the QR is decoded. The decoded text, or null, goes to takeImage with
 * the same arguments the paste path uses. Unlike that path, it never clears the clipboard.
 */
package com.syrenex

import androidx.compose.runtime.MutableState

import com.syrenex.sys.ioDispatcher
import com.syrenex.totp.ExportBatch
import com.syrenex.totp.QrReader
import com.syrenex.totp.TotpKey

import kotlinx.coroutines.withContext

/**
 * Reads a TOTP key from a picked image file: decodes it, finds any QR in it and acts on the result.
 */
internal suspend fun openTotpKeyImage(
    platform: Platform,
    picked: PickedFile,
    noQr: String,
    notAKey: String,
    onExport: ((ExportBatch, Boolean) -> Unit)?,
    unsupported: String,
    onValueChange: (String) -> Unit,
    onKeyRead: (TotpKey) -> Unit,
    picking: MutableState<ExportBatch?>,
    remindToDelete: MutableState<Boolean>,
) {
    // Read and decode off the main thread. Anything that fails here acts like no QR at all,
    // never a crash.
    val qr = withContext(ioDispatcher) {
        // When imagePixels returns null, QR reading is skipped, so a file that can't be decoded
        // also gives null.
        runCatching { platform.imagePixels(picked.readBytes())?.let(QrReader::read) }.getOrNull()
    }

    takeImage(platform, noQr, notAKey, onExport, unsupported, onValueChange, onKeyRead, picking, remindToDelete, qr)
}
