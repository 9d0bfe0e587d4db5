/*
 * Changes the master password: the current one, the new one twice, then the repository's
 * changeMasterPassword off the main thread. A wrong current password is shown under its field; a
 * change that goes through turns quick unlock off, because the PIN and biometric stashes hold the
 * old key, and returns to Settings.
 */
package com.syrenex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.change_master_failed
import com.syrenex.res.change_master_mismatch
import com.syrenex.res.change_master_quick_unlock_off
import com.syrenex.res.change_master_success
import com.syrenex.res.change_master_title
import com.syrenex.res.label_current_password
import com.syrenex.res.label_new_password
import com.syrenex.res.label_repeat_password
import com.syrenex.res.lock_wrong_password
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Runs the change off the main thread (key derivation takes a while). On success it also turns
 * quick unlock off, whose stashes hold the old key.
 */
internal suspend fun changeMasterPassword(
    platform: Platform,
    repository: VaultRepository,
    current: String,
    new: String,
): ChangeMasterResult {
    // Only this call runs on the background dispatcher; the stash clearing below runs back on the
    // caller's context.
    val result = withContext(Dispatchers.Default) { repository.changeMasterPassword(current, new) }
    // WRONG_CURRENT and FAILED leave the PIN and biometric stashes and their settings untouched.
    if (result == ChangeMasterResult.SUCCESS) {
        val quickUnlock = platform.quickUnlock
        // Both stash files are deleted and both settings switched off, so the settings don't
        // report a quick unlock that no longer has a stash behind it.
        quickUnlock.clearPin()
        quickUnlock.clearBiometric()
        platform.settings.setPinEnabled(false)
        platform.settings.setBiometricEnabled(false)
    }
    return result
}

/**
 * Holds the form in local state and hands the change to changeMasterPassword; success returns
 * through onBack, while the other results keep the screen open.
 */
@Composable
fun ChangeMasterPasswordScreen(onBack: () -> Unit) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    // The save coroutine belongs to this screen's composition and is cancelled if the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var revealed by remember { mutableStateOf(false) }
    var currentError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The messages are resolved here during composition, because the save coroutine can't call the
    // composable stringResource.
    val wrongPassword = stringResource(Res.string.lock_wrong_password)
    val changed = stringResource(Res.string.change_master_success)
    val quickUnlockOff = stringResource(Res.string.change_master_quick_unlock_off)
    val failed = stringResource(Res.string.change_master_failed)
    // A mismatch is flagged only once the repeat field has text: new abc with repeat empty is no
    // mismatch, while repeat ab is one.
    val mismatch = repeat.isNotEmpty() && repeat != new
    // One toggle governs all three fields; the eye button sits on the current-password field only.
    val transformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation()

    // Saving needs a non-empty current and new password, an exact repeat and no change already
    // running; the busy check also blocks a second launch.
    FormScaffold(
        title = stringResource(Res.string.change_master_title),
        onCancel = onBack,
        saveEnabled = !busy && current.isNotEmpty() && new.isNotEmpty() && repeat == new,
        onSave = {
            busy = true
            scope.launch {
                // Read before the change, since a successful change deletes the stashes and both
                // checks would then be false; the result picks which message to show.
                val hadQuickUnlock = platform.quickUnlock.hasPin() || platform.quickUnlock.hasBiometric()
                val result = changeMasterPassword(platform, repository, current, new)
                // Cleared before branching, so after a wrong or failed attempt the fields are
                // editable again.
                busy = false
                when (result) {
                    ChangeMasterResult.SUCCESS -> {
                        // The second argument is true exactly when quick unlock was turned off, so
                        // that notice gets the longer display.
                        platform.showMessage(if (hadQuickUnlock) quickUnlockOff else changed, hadQuickUnlock)
                        onBack()
                    }
                    // The error stays under the current field until that field is edited, and its
                    // change handler clears it.
                    ChangeMasterResult.WRONG_CURRENT -> currentError = wrongPassword
                    ChangeMasterResult.FAILED -> platform.showMessage(failed, true)
                }
            }
        },
    ) {
        // On the desktop platform this wrapper only renders its content.
        platform.NoPersonalizedLearning {
            SlimOutlinedField(
                current, { current = it; currentError = null }, stringResource(Res.string.label_current_password),
                keyboardType = KeyboardType.Password, visualTransformation = transformation,
                isError = currentError != null, readOnly = busy,
                trailingIcon = { RevealEyeButton(revealed) { revealed = !revealed } },
            )
            currentError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(16.dp))
            SlimOutlinedField(
                new, { new = it }, stringResource(Res.string.label_new_password),
                keyboardType = KeyboardType.Password, visualTransformation = transformation, readOnly = busy,
            )
            Spacer(Modifier.height(8.dp))
            SlimOutlinedField(
                repeat, { repeat = it }, stringResource(Res.string.label_repeat_password),
                keyboardType = KeyboardType.Password, visualTransformation = transformation,
                isError = mismatch, readOnly = busy,
            )
            if (mismatch) {
                Text(
                    stringResource(Res.string.change_master_mismatch),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Shown for as long as busy is set, while all three fields are read-only.
            if (busy) {
                Spacer(Modifier.height(16.dp))
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    }
}
