/*
 * Reads a backup file the user picked, off the main thread, and moves the result into Compose
 * state. The warning flag is raised only after a read that succeeds within the size limit. A
 * failed or oversize read only shows a message and leaves both states untouched.
 */
package com.syrenex

import androidx.compose.runtime.MutableState

import com.syrenex.sys.ioDispatcher

import kotlinx.coroutines.withContext

/**
 * The size cap is 8 * 1024 * 1024 = 8,388,608 bytes, and a file of exactly that size still passes.
 */
private const val MaxBackupBytes = 8 * 1024 * 1024

/**
 * Reads the chosen backup file, or null when it can't be read or is larger
 * than [MaxBackupBytes].
 */
private suspend fun readBackupBytes(file: PickedFile): ByteArray? = runCatching {
    file.readBytes().takeIf { it.size <= MaxBackupBytes }
}.getOrNull()

/**
 * Loads the chosen backup on the IO dispatcher. On success the bytes are kept
 * and the warning prompt is shown; when the file is oversize or unreadable,
 * only the error message is shown.
 */
private suspend fun loadBackupBytes(
    platform: Platform,
    invalidMsg: String,
    file: PickedFile,
    backupBytes: MutableState<ByteArray?>,
    showWarning: MutableState<Boolean>,
) {
    val bytes = withContext(ioDispatcher) { readBackupBytes(file) }
    if (bytes == null) {
        platform.showMessage(invalidMsg, true); return
    }
    // The bytes are set before the flag, so anything that reacts to the warning already finds them
    // stored.
    backupBytes.value = bytes; showWarning.value = true
}
