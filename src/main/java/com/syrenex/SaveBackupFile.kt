/*
 * Writes the backup on the IO dispatcher, then shows a saved or failed message.
 */
package com.syrenex

import com.syrenex.sys.ioDispatcher
import kotlinx.coroutines.withContext

internal suspend fun saveBackupFile(
    platform: Platform,
    savedMsg: String,
    failedMsg: String,
    file: PickedFile,
    bytes: ByteArray,
) {
    val written = withContext(ioDispatcher) { writeBackupFile(file, bytes) }
    // A SaveCancelled failure ends silently, with no message.
    if (written.exceptionOrNull() is SaveCancelled) return
    platform.showMessage(if (written.isSuccess) savedMsg else failedMsg)
}
