/*
 * Two Compose screens for autofill: one saves or updates a captured login, the other offers a
 * generated password for a new one. Each keeps its editable values in remembered mutable states.
 * It passes those states to a content function that reads and changes them. Both wrap that content
 * in a CollapsingTitleScaffold whose close icon calls onCancel.
 */
package com.syrenex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.syrenex.res.Res
import com.syrenex.res.autofill_generate_title
import com.syrenex.res.autofill_save_title
import com.syrenex.res.autofill_update_title
import com.syrenex.res.action_cancel
import org.jetbrains.compose.resources.stringResource

/**
 * Name and username are seeded once from the initial values. Because they are remembered, later
 * changes to those parameters do not reset what the user typed. The password is passed through
 * unchanged.
 */
@Composable
fun AutofillSaveScreen(place: String,
                       initialName: String,
                       initialUsername: String,
                       password: String,
                       existing: LoginItem?,
                       onSaveNew: (name: String, username: String, password: String) -> Unit,
                       onUpdate: (LoginItem) -> Unit,
                       onCancel: () -> Unit) {
    val name = remember { mutableStateOf(initialName) }
    val username = remember { mutableStateOf(initialUsername) }
    // Starts false, so the password begins hidden until the content flips this state.
    val showPassword = remember { mutableStateOf(false) }
    // Without an existing login the password can only be saved as a new one.
    val asNew = remember { mutableStateOf(existing == null) }

    // The title is read from asNew on every recomposition, so it switches between the save and
    // update titles whenever the content changes asNew.
    CollapsingTitleScaffold(
        title = stringResource(
            if (asNew.value) Res.string.autofill_save_title else Res.string.autofill_update_title
        ),
        onBack = onCancel,
        navIcon = Icons.Default.Close,
        navIconDesc = stringResource(Res.string.action_cancel)) { paddingValues ->
        autofillSaveScreenContent(paddingValues, existing, onSaveNew, onUpdate, name, username, password, asNew, place, initialName, showPassword)
    }
}

/** Offers the user a freshly generated password. The generator settings start from the saved
 * password options; "Use password" hands the username and chosen password to [onUse]. */
@Composable
fun AutofillGenerateScreen(place: String,
                           initialUsername: String,
                           onUse: (username: String, password: String) -> Unit,
                           onCancel: () -> Unit) {
    val platform = LocalPlatform.current
    val scope = rememberCoroutineScope()
    // The initial value is null, so a null value means the saved options have not arrived yet.
    val savedOptions = platform.settings.passwordOptions().collectAsState(initial = null)
    val editedOptions = remember { mutableStateOf<PasswordOptions?>(null) }
    // Edited options win over saved ones, and defaults apply only when neither exists. Before
    // loading and with no edits, PasswordOptions() is used.
    val options = editedOptions.value
        ?: savedOptions.value
        ?: PasswordOptions()
    val password = remember { mutableStateOf<String?>(null) }
    // Generate the first password once the saved options have loaded.
    if (password.value == null && savedOptions.value != null) {
        password.value = generatePassword(options)
    }
    val username = remember { mutableStateOf(initialUsername) }

    CollapsingTitleScaffold(
        title = stringResource(Res.string.autofill_generate_title),
        onBack = onCancel,
        navIcon = Icons.Default.Close,
        navIconDesc = stringResource(Res.string.action_cancel)) { paddingValues ->
        autofillGenerateScreenContent(paddingValues, options, scope, platform, password, editedOptions, username, onUse, place, onCancel)
    }
}
