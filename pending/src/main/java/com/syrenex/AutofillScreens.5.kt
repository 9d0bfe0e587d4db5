/*
 * Builds two autofill prompts: a consent dialog asking whether to remember an app for future
 * fills, and helpers for a save sheet that keep its name, username, reveal and save-as-new flags
 * in Compose MutableState. The small read/write helpers only get or set state.value, so anything
 * reading that state recomposes after a write. Saving a new account reads the edited name and
 * username from state and hands them, with the password, to the caller's onSaveNew callback.
 */
package com.syrenex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.autofill_for
import com.syrenex.res.autofill_remember_body
import com.syrenex.res.cd_hide
import com.syrenex.res.cd_show
import org.jetbrains.compose.resources.stringResource

// --------------------------------------------------------------------------
// "Remember this app?" — first-fill consent dialog
// --------------------------------------------------------------------------

@Composable
fun RememberAppDialog(appLabel: String, onRemember: () -> Unit, onOnce: () -> Unit) {
    // Dismissing the dialog by back press or tapping outside runs onOnce, so it counts as a
    // one-time fill rather than remembering the app.
    AlertDialog(
        onDismissRequest = onOnce,
        text = {
            Column {
                // The app label is put into the autofill_for string resource as its format
                // argument.
                Text(
                    stringResource(Res.string.autofill_for, appLabel),
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                Text(stringResource(Res.string.autofill_remember_body))
            }
        },
        confirmButton = {
            PressScaleTextButton(onClick = onRemember) { RememberLabel() }
        },
        dismissButton = {
            PressScaleTextButton(onClick = onOnce) { OnceLabel() }
        },
    )
}

// --------------------------------------------------------------------------
// "Save to ADYTUM?" — post-submit sheet
// --------------------------------------------------------------------------

private fun <T> readName(state: MutableState<T>): T = state.value

private fun <T> writeName(state: MutableState<T>, value: T) { state.value = value }

private fun <T> readUsername(state: MutableState<T>): T = state.value

private fun <T> writeUsername(state: MutableState<T>, value: T) { state.value = value }

private fun <T> readRevealed(state: MutableState<T>): T = state.value

private fun <T> writeRevealed(state: MutableState<T>, value: T) { state.value = value }

private fun <T> readAsNew(state: MutableState<T>): T = state.value

private fun <T> writeAsNew(state: MutableState<T>, value: T) { state.value = value }

private fun nameChanged(nameState: MutableState<String>, it: String) { writeName(nameState, it) }

private fun usernameChanged(usernameState: MutableState<String>, it: String) { writeUsername(usernameState, it) }

private fun ignoreString(it: String) = Unit

@Composable
private fun revealIcon(revealed: MutableState<Boolean>) {
    // The icon and its description read the same state: when revealed it shows Visibility, and the
    // description names the action a tap would do (hide), otherwise show.
    Icon(
        if (readRevealed(revealed)) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = stringResource(if (readRevealed(revealed)) Res.string.cd_hide else Res.string.cd_show),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun revealButton(revealed: MutableState<Boolean>) {
    // Each tap flips the stored Boolean, and revealIcon reads that state, so the icon updates on
    // the next recomposition.
    PressScaleIconButton(onClick = { writeRevealed(revealed, !readRevealed(revealed)) }) { revealIcon(revealed) }
}

private fun saveNewAccount(
    onSaveNew: (label: String, username: String, password: String) -> Unit,
    password: String,
    nameState: MutableState<String>,
    initialName: String,
    usernameState: MutableState<String>,
) {
    // A blank or all-space name falls back to initialName, so "  " with initialName "Mail" gives
    // "Mail", while " Work " gives "Work".
    val finalLabel = readName(nameState).trim().ifEmpty { initialName }
    // The username is trimmed, but the password is passed unchanged so leading or trailing spaces
    // in it are kept.
    onSaveNew(finalLabel, readUsername(usernameState).trim(), password)
}
