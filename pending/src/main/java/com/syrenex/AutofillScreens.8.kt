/*
 * Renders the body of the autofill password-generation screen for one place, fed by state that the
 * caller creates and holds. Changing a generator option stores the new options and starts an
 * asynchronous regeneration whose result replaces the shown password. The use action hands the
 * trimmed username and the current password back through onUse once a password exists, and cancel
 * goes straight to onCancel.
 */
package com.syrenex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.autofill_for
import com.syrenex.res.autofill_generate_hint
import com.syrenex.res.autofill_use_password
import com.syrenex.res.cancel
import com.syrenex.res.label_username_email
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Scaffold content of the autofill password generator: the generated password and its strength,
// the generator options, the username to file it under and the actions.
@Composable
private fun AutofillGenerateContent(
    place: String,
    options: PasswordOptions,
    scope: CoroutineScope,
    platform: Platform,
    onUse: (username: String, password: String) -> Unit,
    onCancel: () -> Unit,
    passwordState: MutableState<String?>,
    editedOptionsState: MutableState<PasswordOptions>,
    usernameState: MutableState<String>,
    inner: PaddingValues,
) {
    // These delegate reads and writes to the caller's MutableState objects, so edits here persist
    // across recompositions and are visible to the caller.
    var password by passwordState
    var editedOptions by editedOptionsState
    var username by usernameState
    // imePadding comes before verticalScroll so the keyboard shrinks the scrolling area instead of
    // covering the field, and the horizontal padding applies to the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(inner)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
    ) {
        Text(
            text = stringResource(Res.string.autofill_for, place),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            GeneratedPasswordPanel(options, password)
        }
        Spacer(Modifier.height(10.dp))
        // Until a password has been generated it is null and is scored as the empty string.
        PasswordStrengthMeter(passwordStrength(password ?: ""))
        Spacer(Modifier.height(12.dp))
        PasswordGeneratorControls(
            options,
            remember(scope, platform) {
                { updated: PasswordOptions ->
                    editedOptions = updated
                    // Generation runs in the caller's scope, so the old password stays on screen
                    // until the coroutine assigns the new one; if several changes overlap, the
                    // last assignment to finish is the one shown.
                    scope.launch { password = platform.generatePassword(updated) }
                }
            },
        )
        Spacer(Modifier.height(16.dp))
        // The handler is remembered once and writes straight into usernameState, so it never has
        // to be recreated.
        SlimOutlinedField(
            username,
            remember { { value: String -> username = value } },
            stringResource(Res.string.label_username_email),
            keyboardType = KeyboardType.Email,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(Res.string.autofill_generate_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))
        PressScaleButton(
            onClick = remember(onUse) {
                { password?.let { onUse(username.trim(), it) } }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = password != null,
        ) {
            Text(stringResource(Res.string.autofill_use_password))
        }
        Spacer(Modifier.height(8.dp))
        PressScaleTextButton(onCancel, Modifier.fillMaxWidth()) {
            Text(stringResource(Res.string.cancel))
        }
        // The navigation-bar inset is added on top of the 16dp, which keeps the cancel button
        // clear of the system bar at the end of the scroll.
        Spacer(Modifier.navigationBarsPadding().height(16.dp))
    }
}
