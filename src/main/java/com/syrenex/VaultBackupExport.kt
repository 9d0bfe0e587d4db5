/*
 * Runs the backup export on a background dispatcher, then either shows a wrong-password error or
 * stores the bytes and opens the file-create launcher with a default name.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun vaultBackupExport(
    wrongPassword: String,
    trigger: MutableState<Boolean>,
    createLauncher: (String) -> Unit,
    busy: MutableState<Boolean>,
    repository: VaultRepository,
    entered: String,
    error: MutableState<String?>,
    pendingBytes: MutableState<ByteArray?>,
) {
    busy.value = true
    val bytes = withContext(Dispatchers.Default) { exportVaultBytes(repository, entered) }
    busy.value = false
    // Null bytes are always reported as the wrong-password message.
    if (bytes == null) {
        error.value = wrongPassword
    } else {
        error.value = null
        trigger.value = false
        pendingBytes.value = bytes
        createLauncher(defaultBackupName())
    }
}
