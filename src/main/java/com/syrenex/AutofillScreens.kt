/*
 * The screens a system autofill service shows over another app: a picker that lists vault logins
 * for the requested place (suggested ones pinned while the search is blank), a dialog asking
 * whether to remember an app, a sheet that saves a captured login as new or updates an existing
 * one, a generator that offers a fresh password to file under a username, a list of one login's
 * fields to insert one by one, and a plain message. They keep their editable values in remembered
 * MutableState holders that the content functions read and change; every outcome leaves through
 * the caller's callbacks. Saving a new account trims the name and username; changing the generator
 * options regenerates the password at once and saves the options in the background.
 */
package com.syrenex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrenex.res.Res
import com.syrenex.res.action_cancel
import com.syrenex.res.autofill_for
import com.syrenex.res.autofill_generate_hint
import com.syrenex.res.autofill_generate_title
import com.syrenex.res.autofill_just_once
import com.syrenex.res.autofill_no_logins
import com.syrenex.res.autofill_pick_title
import com.syrenex.res.autofill_remember
import com.syrenex.res.autofill_remember_body
import com.syrenex.res.autofill_save
import com.syrenex.res.autofill_save_new
import com.syrenex.res.autofill_save_title
import com.syrenex.res.autofill_suggested_for_place
import com.syrenex.res.autofill_update_body
import com.syrenex.res.autofill_update_save
import com.syrenex.res.autofill_update_title
import com.syrenex.res.autofill_use_password
import com.syrenex.res.cancel
import com.syrenex.res.action_close
import com.syrenex.res.cd_back
import com.syrenex.res.cd_generate
import com.syrenex.res.common_cancel
import com.syrenex.res.label_name
import com.syrenex.res.label_password
import com.syrenex.res.label_totp_code
import com.syrenex.res.label_username
import com.syrenex.res.label_username_email
import com.syrenex.res.search_no_results
import com.syrenex.res.search_placeholder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Choose which login to fill. [suggested] logins are pinned at the top while the search is
 * empty; the rest of the vault stays searchable below.
 */
@Composable
fun AutofillPickScreen(
    place: String, suggested: List<LoginItem>, all: List<LoginItem>,
    onPick: (LoginItem) -> Unit, onCancel: () -> Unit,
) {
    // The search text starts empty, so the screen opens with the suggested section showing.
    val query = remember { mutableStateOf("") }
    // The filter runs again only when the query text or the `all` list changes, not on every
    // recomposition.
    val results = remember(query.value, all) { VaultSearch.logins(all, query.value) }
    // This id set is rebuilt only when `suggested` changes. It is used to drop pinned logins from
    // the lower list.
    val suggestedIds = remember(suggested) { suggested.map { it.id }.toSet() }
    CollapsingTitleScaffold(
        title = stringResource(Res.string.autofill_pick_title),
        onBack = onCancel, navIcon = Icons.Default.Close,
        navIconDesc = stringResource(Res.string.action_cancel),
    ) { inner ->
        AutofillPickContent(place, results, suggestedIds, suggested, onPick, all, query, inner)
    }
}

// Scrollable body of the autofill picker: the search field, the suggested logins,
// the remaining logins and the empty-state message.
@Composable
private fun AutofillPickContent(
    place: String,
    results: List<LoginItem>,
    suggestedIds: Set<String>,
    suggested: List<LoginItem>,
    onPick: (LoginItem) -> Unit,
    all: List<LoginItem>,
    query: MutableState<String>,
    inner: PaddingValues,
) {
    // The inner padding comes from the caller, and imePadding keeps the last rows reachable above
    // the on-screen keyboard.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(inner).imePadding(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
    ) {
        item {
            // With a blank place the "for" caption and its spacer are skipped, so the search field
            // sits at the top.
            if (place.isNotBlank()) {
                Text(stringResource(Res.string.autofill_for, place),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
            }
            // The field writes straight into the caller's MutableState, so each keystroke
            // recomposes this list.
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(Res.string.search_placeholder)) },
                leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            Spacer(Modifier.height(8.dp))
        }
        // While no query is typed, suggested logins are listed apart and left out of the rest.
        val rest = if (query.value.isBlank()) results.filter { it.id !in suggestedIds } else results
        if (query.value.isBlank() && suggested.isNotEmpty()) {
            item {
                Text(stringResource(Res.string.autofill_suggested_for_place),
                    style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            }
            // The "s-" prefix keeps these keys apart from the plain ids used for the rest. So the
            // same login can appear in both lists without a duplicate key.
            items(suggested, key = { "s-" + it.id }) { AutofillRow(it) { onPick(it) } }
            // The gap is added only when more rows follow the suggestions.
            if (rest.isNotEmpty()) item { Spacer(Modifier.height(8.dp)) }
        }
        items(rest, key = { it.id }) { AutofillRow(it) { onPick(it) } }
        // Suggestions already fill the screen when the query is blank and some exist. For example,
        // a blank query with two suggestions that make up all the results leaves rest empty and
        // shows no message.
        if (rest.isEmpty() && (query.value.isNotBlank() || suggested.isEmpty())) {
            item {
                // The "no logins" message is chosen only when the caller has no logins at all.
                // Otherwise the search simply matched nothing.
                Text(
                    stringResource(
                        if (all.isEmpty()) Res.string.autofill_no_logins
                        else Res.string.search_no_results,
                    ),
                    modifier = Modifier.padding(vertical = 24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The trailing spacer leaves room below the last row.
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/** One login in the picker: its avatar, label and user name. */
@Composable
private fun AutofillRow(login: LoginItem, onClick: () -> Unit) {
    VaultRow(
        leading = { AvatarTile(login.name, login.colorKey, login.url) },
        title = login.label,
        subtitle = login.username,
        onClick = onClick,
    )
}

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

@Composable
private fun RowScope.RememberLabel() {
    Text(stringResource(Res.string.autofill_remember))
}

@Composable
private fun RowScope.OnceLabel() {
    Text(stringResource(Res.string.autofill_just_once))
}

// --------------------------------------------------------------------------
// "Save to ADYTUM?" — post-submit sheet
// --------------------------------------------------------------------------

private fun <T> readName(state: MutableState<T>): T = state.value

private fun <T> readUsername(state: MutableState<T>): T = state.value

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
        AutofillSaveContent(existing, place, password, onSaveNew, initialName, onUpdate, onCancel, asNew, name, username, showPassword, paddingValues)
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
        AutofillGenerateContent(place, options, scope, platform, onUse, onCancel, password, editedOptions, username, paddingValues)
    }
}

/**
 * Body of the autofill save screen: offers saving the captured password as a new login, or,
 * when [existing] is set, updating that login in place with "save as new" as the alternative.
 */
@Composable
private fun AutofillSaveContent(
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
        // saveNewAccount trims the name and the username; a blank name falls back to initialName.
        // If asNew is false and existing is null, neither branch runs and only Cancel remains.
        if (asNew) {
            PressScaleButton(
                onClick = { saveNewAccount(onSaveNew, password, nameState, initialName, usernameState) },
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
    editedOptionsState: MutableState<PasswordOptions?>,
    usernameState: MutableState<String>,
    inner: PaddingValues,
) {
    // These delegate reads and writes to the caller's MutableState objects, so edits here persist
    // across recompositions and are visible to the caller.
    var password by passwordState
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
            GeneratedPasswordPanel(options, passwordState)
        }
        Spacer(Modifier.height(10.dp))
        // Until a password has been generated it is null and is scored as the empty string.
        PasswordStrengthMeter(passwordStrength(password ?: ""))
        Spacer(Modifier.height(12.dp))
        PasswordGeneratorControls(
            options,
            remember(scope, platform) {
                { updated: PasswordOptions -> applyNewOptions(scope, editedOptionsState, passwordState, platform, updated) }
            },
        )
        Spacer(Modifier.height(16.dp))
        // The handler is remembered once and writes straight into usernameState, so it never has
        // to be recreated.
        SlimOutlinedField(
            username,
            remember { { value: String -> changeUsername(usernameState, value) } },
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

// State accessors for the autofill generator screen.
private fun writeEditedOptions(state: MutableState<PasswordOptions?>, options: PasswordOptions) { state.value = options }

private fun readPassword(state: State<String?>): String? = state.value

private fun writePassword(state: MutableState<String?>, value: String?) { state.value = value }

@Composable
private fun GeneratedPasswordPanel(options: PasswordOptions, password: MutableState<String?>) {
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
                contentDescription = stringResource(Res.string.cd_generate),
                modifier           = Modifier.size(20.dp),
            )
        }
    }
}

// Applies new generator options, regenerates the password and persists the options.
private fun applyNewOptions(
    scope: CoroutineScope,
    editedOptions: MutableState<PasswordOptions?>,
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
        savePasswordOptions(platform, newOptions)
    }
}

/**
 * Stores any string as it is, including an empty one.
 */
private fun changeUsername(username: MutableState<String>, value: String) {
    username.value = value
}

// ===========================================================================================
// Insert (pick field)
// ===========================================================================================

/**
 * Lists the fields of the login; tapping one inserts that single value.
 */
@Composable
fun AutofillInsertScreen(
    login: LoginItem,
    /** The TOTP, wrapped so a code is only read out when the row is tapped. */
    code: (() -> String)?,
    onInsert: (String) -> Unit,
    onBack: () -> Unit,
) = SubScreen(
    title = login.label,
    onBack = onBack,
    navIcon = Icons.AutoMirrored.Filled.ArrowBack,
    navContentDescription = stringResource(Res.string.cd_back),
    icon = { Icon(Icons.Filled.Autorenew, null, modifier = Modifier.padding(10.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer) },
) { inner ->
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(inner),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
    ) {
        // A whitespace-only username counts as absent, unlike the password below, which shows
        // whenever it has at least one character.
        if (login.username.isNotBlank()) item {
            val label = stringResource(Res.string.label_username)
            // Keyed on onInsert and login, so the same handler is reused across recompositions and
            // rebuilt only when either changes, keeping it tied to the current login.
            val onClick = remember(onInsert, login) { { onInsert(login.username) } }
            VaultRow({ InsertIcon(Icons.Filled.Person) }, label, login.username, onClick = onClick)
        }
        if (login.password.isNotEmpty()) item {
            val label = stringResource(Res.string.label_password)
            // A fixed eight dots appear whatever the real length, so the row does not reveal how
            // long the password is.
            val dots = "•".repeat(8)
            val onClick = remember(onInsert, login) { { onInsert(login.password) } }
            VaultRow({ InsertIcon(Icons.Filled.Key) }, label, dots, onClick = onClick)
        }
        if (code != null) item {
            val label = stringResource(Res.string.label_totp_code)
            val dots = "••• •••"
            // code() is called only when the row is tapped, so the code is read at insert time,
            // not when the list is composed.
            val onClick = remember(onInsert, code) { { onInsert(code()) } }
            VaultRow({ InsertIcon(Icons.Filled.Lock) }, label, dots, onClick = onClick)
        }
        // Added in every case, even when no field rows are shown.
        item {
            InsertListEndSpace()
        }
    }
}

/** The space under the last row of the insert list. */
@Composable
private fun InsertListEndSpace() {
    Spacer(Modifier.height(8.dp))
}

/** What a login is called in a list or title: its name, or its user name when the name is blank. */
val LoginItem.label: String get() = name.ifBlank { username }

/** Icon on a rounded secondary-container badge. */
@Composable
private fun InsertIcon(icon: ImageVector) {
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
        // The null content description marks the icon as decorative. Padding 12 + size 24 +
        // padding 12 makes a 48dp square inside the badge.
        Icon(
            icon,
            null,
            modifier = Modifier.padding(12.dp).size(24.dp),
            tint = MaterialTheme.colorScheme.onSecondaryContainer,
        )
    }
}

/** Centered message with the wordmark and a close button. */
@Composable
fun AutofillMessageScreen(text: String, onClose: () -> Unit) {
    // fillMaxSize lets the Center arrangement place the whole group in the middle of the screen,
    // inset by 32dp.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AdytumWordmark()
        Spacer(Modifier.height(24.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        PressScaleButton(onClose) { Text(stringResource(Res.string.action_close)) }
    }
}
