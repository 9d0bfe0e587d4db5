/*
 * Stand-in for a camera: there is no camera here, so the "frames" are the image files of a folder
 * named by the system property adytum.camera.dir or the environment variable ADYTUM_CAMERA_DIR,
 * read in name order, again and again, half a second apart. Each image becomes a luminance plane
 * that the project's own QrReader.readCameraFrame reads, as it would a camera frame.
 */
package com.syrenex

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

import com.syrenex.res.Res
import com.syrenex.res.action_cancel
import com.syrenex.res.totp_scan_qr
import com.syrenex.totp.QrReader

import java.io.File
import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

class FolderCameraScanner(private val folder: File) : QrScanner {

    /** The QR text of one image, read as a camera's luminance plane, or null. */
    private fun frame(file: File): String? {
        val image = runCatching { ImageIO.read(file) }.getOrNull() ?: return null
        val luminance = ByteArray(image.width * image.height)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val rgb = image.getRGB(x, y)
            val lum = (299 * (rgb shr 16 and 0xFF) + 587 * (rgb shr 8 and 0xFF) + 114 * (rgb and 0xFF)) / 1000
            luminance[y * image.width + x] = lum.toByte()
        }
        return QrReader.readCameraFrame(luminance, image.width, image.width, image.height)
    }

    @Composable
    override fun Scanner(onScan: (String) -> Boolean, onClose: () -> Unit, onError: () -> Unit) {
        val scan by rememberUpdatedState(onScan)
        val error by rememberUpdatedState(onError)
        LaunchedEffect(Unit) {
            // A folder that is gone acts like a camera that can not be opened.
            if (!folder.isDirectory) return@LaunchedEffect error()
            while (true) {
                val frames = folder.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()
                for (file in frames) {
                    val text = withContext(Dispatchers.IO) { frame(file) } ?: continue
                    if (scan(text)) return@LaunchedEffect
                }
                delay(500)
            }
        }
        AlertDialog(
            onDismissRequest = onClose,
            title = { Text(stringResource(Res.string.totp_scan_qr)) },
            confirmButton = { TextButton(onClick = onClose) { Text(stringResource(Res.string.action_cancel)) } },
        )
    }

    companion object {
        /** The scanner over the folder the setting names, or null (no camera) when none is set. */
        fun fromSetting(): FolderCameraScanner? =
            (System.getProperty("adytum.camera.dir") ?: System.getenv("ADYTUM_CAMERA_DIR"))
                ?.takeIf { it.isNotBlank() }?.let { FolderCameraScanner(File(it)) }
    }
}
