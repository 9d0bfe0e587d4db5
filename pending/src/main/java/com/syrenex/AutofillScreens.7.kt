/*
 * Holds the Compose state helpers and UI for generating a password in the autofill flow. The
 * caller owns the options and the current password as MutableState holders. The row shows the
 * password and writes a fresh one each time its refresh button is pressed. applyNewOptions sets
 * the edited options, regenerates the password at once and saves the options in the background, so
 * the screen shows the new password before saving finishes.
 */
package com.syrenex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the autofill generator screen.
private fun readSavedOptions(state: State<PasswordOptions>): PasswordOptions = state.value

/**
 * Has the same body as readSavedOptions, so which options come back depends only on the State
 * holder the caller passes in.
 */
private fun readEditedOptions(state: State<PasswordOptions>): PasswordOptions = state.value

private fun writeEditedOptions(state: MutableState<PasswordOptions>, options: PasswordOptions) { state.value = options }

private fun readPassword(state: State<String?>): String? = state.value

private fun writePassword(state: MutableState<String?>, value: String?) { state.value = value }

private fun readUsername(state: State<String>): String = state.value

@Composable
private fun PasswordGeneratorRow(options: PasswordOptions, password: MutableState<String?>) {
    Row(
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the text all the width left after the button, which keeps the button at
        // the end of the row; a null password shows as empty text.
        Text(
            text       = readPassword(password) ?: "",
            modifier   = Modifier.weight(1f),
            fontSize   = 18.sp,
            fontFamily = FontFamily.Monospace,
        )
        // Regenerates the password whenever the button is pressed; rebuilt when the options change.
        val generateOnClick = remember(options) {
            { writePassword(password, generatePassword(options)) }
        }
        PressScaleIconButton(
            onClick = generateOnClick,
        ) {
            Icon(
                imageVector        = Icons.Filled.Refresh,
                contentDescription = "Generate password",
                modifier           = Modifier.size(20.dp),
            )
        }
    }
}

// Applies new generator options, regenerates the password and persists the options.
private fun applyNewOptions(
    scope: CoroutineScope,
    editedOptions: MutableState<PasswordOptions>,
    password: MutableState<String?>,
    platform: Platform,
    newOptions: PasswordOptions,
) {
    writeEditedOptions(editedOptions, newOptions)
    // Generates from newOptions directly rather than reading editedOptions back, so the password
    // always matches the options just written.
    writePassword(password, generatePassword(newOptions))
    // Saving starts in the caller's scope only after both states are set; if that scope is
    // cancelled first, the options may stay unsaved while the screen already shows them.
    scope.launch {
        platform.savePasswordOptions(newOptions)
    }
}

/**
 * Stores any string as it is, including an empty one.
 */
private fun changeUsername(username: MutableState<String>, value: String) {
    username.value = value
}
