/*
 * Adds a backup-and-restore settings section and the dialog flows behind it. BackupRestoreSection
 * owns two Boolean trigger states and hands them to VaultBackupFlow and VaultRestoreFlow, which
 * watch them and reset them. A backup checks the master password, exports the vault, keeps the
 * bytes until the save picker returns, and then writes them off the main thread. A restore opens a
 * file picker, reads the file off the main thread, shows a replace warning, asks for the backup's
 * password, and then restores it. MasterPasswordDialog is the shared password prompt; its buttons
 * and field are locked while a flow's busy flag is set. The warning flag is raised only after a read
 * that succeeds within the size limit. A failed or oversize read only shows a message and leaves
 * both states untouched.
 */
package com.syrenex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.action_back_up
import com.syrenex.res.action_cancel
import com.syrenex.res.action_continue
import com.syrenex.res.action_restore
import com.syrenex.res.action_return
import com.syrenex.res.backup_export_subtitle
import com.syrenex.res.backup_export_title
import com.syrenex.res.backup_failed
import com.syrenex.res.backup_password_body
import com.syrenex.res.backup_password_title
import com.syrenex.res.backup_restore_subtitle
import com.syrenex.res.backup_restore_title
import com.syrenex.res.backup_saved
import com.syrenex.res.label_master_password
import com.syrenex.res.lock_wrong_password
import com.syrenex.res.reset_vault_subtitle
import com.syrenex.res.reset_vault_title
import com.syrenex.res.restore_failed
import com.syrenex.res.restore_invalid_file
import com.syrenex.res.restore_password_body
import com.syrenex.res.restore_password_title
import com.syrenex.res.restore_success_quick_unlock
import com.syrenex.res.restore_success_title
import com.syrenex.res.restore_warning_body
import com.syrenex.res.restore_warning_title
import com.syrenex.res.restore_wrong_password
import com.syrenex.res.settings_section_backup
import com.syrenex.sys.ioDispatcher
import com.syrenex.sys.todayIsoDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * The size cap is 8 * 1024 * 1024 = 8,388,608 bytes, and a file of exactly that size still passes.
 */
private const val MaxBackupBytes = 8 * 1024 * 1024
/**
 * Appended by defaultBackupName, giving for example "adytum-backup-<today>.syrenex".
 */
private const val BACKUP_EXTENSION = ".syrenex"

/** Date-stamped default filename for a new backup. */
internal fun defaultBackupName(): String =
    "adytum-backup-${todayIsoDate()}$BACKUP_EXTENSION"

/** "Backup & restore" section: export / import the vault as a file, or reset it. */
@Composable
fun BackupRestoreSection(onResetVault: () -> Unit = {}) {
    // These flags belong to this section, but only the flows clear them, once the picker has
    // opened or the dialog is closed.
    val startBackup = remember { mutableStateOf(false) }
    val startRestore = remember { mutableStateOf(false) }

    SettingsSection(title = stringResource(Res.string.settings_section_backup)) {
        NavRow(
            icon = Icons.Default.Backup,
            title = stringResource(Res.string.backup_export_title),
            subtitle = stringResource(Res.string.backup_export_subtitle),
            onClick = { startBackup.value = true },
        )
        RowDivider()
        NavRow(
            icon = Icons.Default.Restore,
            title = stringResource(Res.string.backup_restore_title),
            subtitle = stringResource(Res.string.backup_restore_subtitle),
            onClick = { startRestore.value = true },
        )
        RowDivider()
        NavRow(
            icon = Icons.Default.DeleteForever,
            title = stringResource(Res.string.reset_vault_title),
            subtitle = stringResource(Res.string.reset_vault_subtitle),
            onClick = onResetVault,
            destructive = true,
        )
    }

    // Both flows are always composed so their pickers stay registered; they draw nothing until
    // their trigger turns true.
    VaultBackupFlow(trigger = startBackup)
    // Nothing else needs to happen after a restore from this screen, so the callback is empty.
    VaultRestoreFlow(trigger = startRestore, onRestored = {})
}

/**
 * Full "Back up vault to a file" flow: confirm master password, pick a save
 * destination, and write the encrypted vault blob there.
 */
@Composable
fun VaultBackupFlow(trigger: MutableState<Boolean>) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Exported bytes waiting for the save picker's result.
    val pendingBytes = remember { mutableStateOf<ByteArray?>(null) }
    // Strings are resolved here during composition because stringResource is composable and cannot
    // be called from the coroutines and picker callbacks below.
    val wrongPassword = stringResource(Res.string.lock_wrong_password)
    val savedMsg = stringResource(Res.string.backup_saved)
    val failedMsg = stringResource(Res.string.backup_failed)
    // pendingBytes is cleared before the null check, so the next backup never reuses bytes from an
    // earlier one.
    val createLauncher = platform.rememberSaveFile(defaultBackupName()) { file ->
        val bytes = pendingBytes.value
        pendingBytes.value = null
        if (bytes != null) {
            // The write runs off the main thread; a cancelled save dialog ends silently.
            scope.launch { saveBackupFile(platform, savedMsg, failedMsg, file, bytes) }
        }
    }

    if (trigger.value) {
        MasterPasswordDialog(
            title = stringResource(Res.string.backup_password_title),
            body = stringResource(Res.string.backup_password_body),
            confirmLabel = stringResource(Res.string.action_back_up),
            error = error.value,
            busy = busy.value,
            onConfirm = { entered ->
                // The password check and the export run on a background dispatcher; a wrong
                // password keeps the dialog open with an inline error, a right one closes it and
                // opens the save picker.
                scope.launch {
                    vaultBackupExport(wrongPassword, trigger, createLauncher, busy, repository, entered, error, pendingBytes)
                }
            },
            onDismiss = {
                if (!busy.value) {
                    // This line runs only when not busy, so a running verification cannot be
                    // interrupted by tapping outside the dialog.
                    trigger.value = false
                    error.value = null
                }
            },
        )
    }
}

/**
 * Full "Restore vault from a file" flow: pick a backup file, warn that it
 * replaces the local vault, then ask for that backup's master password before
 * importing it.
 */
@Composable
fun VaultRestoreFlow(trigger: MutableState<Boolean>, onRestored: () -> Unit) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    // Holds the file that was read, from the warning step through the password step. Every cancel
    // path and a successful import set it back to null.
    val backupBytes = remember { mutableStateOf<ByteArray?>(null) }
    // Three dialogs follow one another: warning, then password, then success. Each step turns its
    // own flag off before the next one turns on.
    val showWarning = remember { mutableStateOf(false) }
    val showPassword = remember { mutableStateOf(false) }
    val showSuccess = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val invalidMsg = stringResource(Res.string.restore_invalid_file)
    val wrongMsg = stringResource(Res.string.restore_wrong_password)
    val failedMsg = stringResource(Res.string.restore_failed)

    val openLauncher = platform.rememberOpenFile { file ->
        if (file != null) {
            // The bytes are stored before the warning appears, so Continue can go straight to the
            // password prompt.
            scope.launch { loadBackupBytes(platform, invalidMsg, file, backupBytes, showWarning) }
        }
    }

    // Launch the picker once requested, then clear the trigger; the
    // replace-vault warning only comes after a valid file has been read,
    // so cancelling the picker changes nothing.
    if (trigger.value) {
        trigger.value = false
        // The picker accepts any type; whether the file is a backup is judged by its content when
        // it is restored.
        openLauncher(arrayOf("*/*"))
    }

    if (showWarning.value) {
        // Tapping outside and pressing Cancel both drop the bytes, so the next restore begins
        // again at the picker.
        AlertDialog(
            onDismissRequest = { showWarning.value = false; backupBytes.value = null },
            confirmButton = {
                PressScaleTextButton(onClick = {
                    showWarning.value = false
                    showPassword.value = true
                }) { Text(stringResource(Res.string.action_continue)) }
            },
            dismissButton = {
                PressScaleTextButton(onClick = { showWarning.value = false; backupBytes.value = null }) {
                    Text(stringResource(Res.string.action_cancel))
                }
            },
            title = { Text(stringResource(Res.string.restore_warning_title)) },
            text = { Text(stringResource(Res.string.restore_warning_body)) },
        )
    }

    if (showPassword.value) {
        MasterPasswordDialog(
            title = stringResource(Res.string.restore_password_title),
            body = stringResource(Res.string.restore_password_body),
            confirmLabel = stringResource(Res.string.action_restore),
            error = error.value,
            busy = busy.value,
            onConfirm = { entered ->
                val bytes = backupBytes.value ?: return@MasterPasswordDialog
                // The backup is opened with the entered password off the main thread. A failure
                // leaves the password dialog open for another attempt; success clears quick
                // unlock, re-syncs reminders and shows the success dialog.
                scope.launch {
                    restoreVaultFlow(
                        wrongMsg, invalidMsg, failedMsg, platform, busy, repository, bytes, entered,
                        error, showPassword, backupBytes, showSuccess,
                    )
                }
            },
            onDismiss = {
                if (!busy.value) {
                    // Cancelling while idle drops the loaded file and clears any old error before
                    // the prompt closes.
                    showPassword.value = false
                    backupBytes.value = null
                    error.value = null
                }
            },
        )
    }

    // Both tapping outside and the Return button close the dialog and call onRestored once.
    if (showSuccess.value) {
        AlertDialog(
            onDismissRequest = { showSuccess.value = false; onRestored() },
            confirmButton = {
                PressScaleTextButton(onClick = { showSuccess.value = false; onRestored() }) {
                    Text(stringResource(Res.string.action_return))
                }
            },
            title = { Text(stringResource(Res.string.restore_success_title)) },
            // The quick-unlock note is only shown where the platform supports it.
            text = if (platform.quickUnlock.supported) {
                { Text(stringResource(Res.string.restore_success_quick_unlock)) }
            } else {
                // A null text omits the body entirely, leaving only the title and the button.
                null
            },
        )
    }
}

/**
 * Master-password prompt, used both when creating a backup and when
 * restoring one. [label] is the password field's label.
 */
@Composable
fun MasterPasswordDialog(
    title: String,
    body: String,
    confirmLabel: String,
    error: String?,
    busy: Boolean,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    label: String = stringResource(Res.string.label_master_password),
) {
    // The typed password lives only while this dialog is composed, so each time it is opened again
    // it starts empty.
    var password by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PressScaleTextButton(onClick = { onConfirm(password) }, enabled = !busy && password.isNotBlank()) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            PressScaleTextButton(onClick = onDismiss, enabled = !busy) { Text(stringResource(Res.string.action_cancel)) }
        },
        title = { Text(title) },
        text = {
            Column {
                Text(body, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                // The field is disabled while busy. A non-null error is shown in the error colour
                // below the field and also marks the field as in error.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text(label) },
                    supportingText = error?.let { { Text(it, color = MaterialTheme.colorScheme.error) } },
                    isError = error != null,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }
        },
    )
}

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
