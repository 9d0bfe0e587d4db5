/*
 * Restores the vault from backup bytes on a background dispatcher and maps each failed result to
 * its error message. On success it resets quick unlock, resyncs reminders and clears the dialog
 * state.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreVaultFlow(
    wrongMsg: String,
    invalidMsg: String,
    failedMsg: String,
    platform: Platform,
    busy: MutableState<Boolean>,
    repository: VaultRepository,
    bytes: ByteArray,
    entered: String,
    error: MutableState<String?>,
    showPassword: MutableState<Boolean>,
    backupBytes: MutableState<ByteArray?>,
    showSuccess: MutableState<Boolean>,
) {
    busy.value = true
    val result = withContext(Dispatchers.Default) { restoreVaultBytes(repository, bytes, entered) }
    busy.value = false
    when (result) {
        // Each failure returns early, leaving the backup bytes and password prompt in place for
        // another try.
        RestoreResult.WRONG_PASSWORD -> { error.value = wrongMsg; return }
        RestoreResult.INVALID_FILE -> { error.value = invalidMsg; return }
        RestoreResult.FAILED -> { error.value = failedMsg; return }
        RestoreResult.SUCCESS -> {
            // PIN and biometric unlock are both cleared and disabled after a successful restore.
            platform.quickUnlock.clearPin()
            platform.quickUnlock.clearBiometric()
            platform.settings.setPinEnabled(false)
            platform.settings.setBiometricEnabled(false)
        }
    }
    // A failing reminder sync is swallowed, so the success state is still shown.
    runCatching { platform.reminders.sync(repository.vault.value?.notes.orEmpty()) }
    error.value = null
    showPassword.value = false
    backupBytes.value = null
    showSuccess.value = true
}
