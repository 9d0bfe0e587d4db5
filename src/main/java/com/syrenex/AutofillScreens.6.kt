/*
 * Renders the autofill save prompt as a stateless composable whose state is hoisted: the caller
 * owns the four MutableState holders and the callbacks, and this body only reads and flips them.
 * The asNew flag picks the mode. When it is false and an existing login is given, the prompt
 * offers an in-place update. When it is true, it shows name and username fields for a new entry.
 * The captured password is display-only in both modes.
 */
package com.syrenex

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.autofill_for
import com.syrenex.res.autofill_save
import com.syrenex.res.autofill_save_new
import com.syrenex.res.autofill_update_body
import com.syrenex.res.autofill_update_save
import com.syrenex.res.common_cancel
import com.syrenex.res.label_name
import com.syrenex.res.label_password
import com.syrenex.res.label_username_email
import org.jetbrains.compose.resources.stringResource

/**
 * Body of the autofill save screen: offers saving the captured password as a new login, or,
 * when [existing] is set, updating that login in place with "save as new" as the alternative.
 */
@Composable
private fun autofillSaveScreenContent(
    existing: LoginItem?,
    place: String,
    password: String,
    onSaveNew: (name: String, username: String, password: String) -> Unit,
    initialName: String,
    onUpdate: (LoginItem) -> Unit,
    onCancel: () -> Unit,
    asNewState: MutableState<Boolean>,
    nameState: MutableState<String>,
    usernameState: MutableState<String>,
    revealedState: MutableState<Boolean>,
    inner: PaddingValues,
) {
    // Property delegation makes each assignment below write straight into the caller's state, so
    // the values persist across recompositions of this body.
    var asNew by asNewState
    var name by nameState
    var username by usernameState
    var revealed by revealedState

    // The modifier order matters: the scaffold insets and IME padding are applied outside the
    // scroll, so the scrollable area shrinks above the keyboard rather than scrolling beneath it.
    Column(
        Modifier
            .fillMaxSize()
            .padding(inner)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Nothing is written without an explicit choice: updating the existing login and
        // saving as a new entry are separate buttons below.
        Text(
            text = if (!asNew && existing != null)
                stringResource(Res.string.autofill_update_body, existing.name)
            else stringResource(Res.string.autofill_for, place),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        // The name and username inputs exist only in new-entry mode. Flipping asNew to true makes
        // them appear on the next recomposition, keeping whatever values the holders already had.
        if (asNew) {
            SlimOutlinedField(
                value = name,
                onValueChange = { name = it },
                label = stringResource(Res.string.label_name),
            )
            Spacer(Modifier.height(8.dp))
            SlimOutlinedField(
                value = username,
                onValueChange = { username = it },
                label = stringResource(Res.string.label_username_email),
                keyboardType = KeyboardType.Email,
            )
            Spacer(Modifier.height(8.dp))
        }
        // The password comes from the autofill capture and cannot be edited here, so onValueChange
        // ignores input. The eye button toggles only the masking.
        SlimOutlinedField(
            value = password,
            onValueChange = {},
            label = stringResource(Res.string.label_password),
            readOnly = true,
            visualTransformation = if (revealed) VisualTransformation.None else PasswordVisualTransformation(),
            textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
            trailingIcon = { RevealEyeButton(revealed) { revealed = !revealed } },
        )
        Spacer(Modifier.height(24.dp))
        // A blank name falls back to initialName, so a name of "  " saves under initialName. The
        // username is passed exactly as typed, even when empty. If asNew is false and existing is
        // null, neither branch runs and only Cancel remains.
        if (asNew) {
            PressScaleButton(
                onClick = { onSaveNew(name.ifBlank { initialName }, username, password) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(Res.string.autofill_save)) }
        } else if (existing != null) {
            // Only the existing item is handed back. Merging the captured password into it is left
            // to the onUpdate callback.
            PressScaleButton(
                onClick = { onUpdate(existing) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(Res.string.autofill_update_save)) }
            Spacer(Modifier.height(8.dp))
            // This switches one way: nothing in this body sets asNew back to false, so the update
            // option is gone until the caller resets the state.
            PressScaleOutlinedButton(
                onClick = { asNew = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(Res.string.autofill_save_new)) }
        }
        // Cancel is shown in every mode, so the prompt can always be dismissed without writing
        // anything.
        Spacer(Modifier.height(8.dp))
        PressScaleTextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(Res.string.common_cancel))
        }
        // navigationBarsPadding comes before height, so the 16dp gap is added on top of the system
        // navigation bar inset.
        Spacer(Modifier.navigationBarsPadding().height(16.dp))
    }
}
