/*
 * Compose screens that place the codes of a decoded authenticator export into the vault.
 * AuthenticatorImportList asks AuthenticatorImport.plan for one ImportTarget per exported key and
 * keeps them in a state list that shares indexes with batch.keys. Each key is drawn by ImportRow.
 * One ImportTargetDialog, opened for the row whose index is held in choosing, writes the user's
 * pick back into that list. On save, AuthenticatorImport.changes turns the batch and the targets
 * into keys to add and logins to create, and repo.addTotpKeys stores them. ExportAccountPicker
 * stands apart: it lets the user choose a single key from a multi-account batch.
 */
package com.syrenex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.syrenex.res.Res
import com.syrenex.res.action_cancel
import com.syrenex.res.ellipsis_transfer_account
import com.syrenex.res.home_totp
import com.syrenex.res.search_placeholder
import com.syrenex.res.totp_import_batch
import com.syrenex.res.totp_import_choose
import com.syrenex.res.totp_import_exists
import com.syrenex.res.totp_import_intro
import com.syrenex.res.totp_import_nothing
import com.syrenex.res.totp_import_title
import com.syrenex.res.totp_import_to_login
import com.syrenex.res.totp_import_to_new
import com.syrenex.res.totp_import_unsupported
import com.syrenex.totp.ExportBatch
import com.syrenex.totp.ExportedKey

import org.jetbrains.compose.resources.stringResource

/** A login's name and username, whichever are set, joined by a middle dot. */
private fun loginText(login: LoginItem): String =
    listOf(login.name.trim(), login.username.trim())
        .filter { it.isNotEmpty() }
        .joinToString(" · ")

/**
 * The decoded contents of an authenticator export, one row per code, each
 * showing the login it will land on. Movable rows can be re-pointed to
 * another login (or to a new one) before saving.
 */
@Composable
fun AuthenticatorImportList(
    batch: ExportBatch,
    onCancel: () -> Unit,
    onAdded: (Int) -> Unit,
) {
    // The repository serves two roles: its vault flow drives what is shown, and its current value
    // is read again when saving.
    val repo = LocalVaultRepository.current
    val platform = LocalPlatform.current
    // Collected as state so row labels and dialog candidates recompose when logins change while
    // the screen is open.
    val vault by repo.vault.collectAsState()

    /** One decision per code, same index as [ExportBatch.keys]. */
    val targets = remember(batch) { AuthenticatorImport.plan(batch, vault?.logins.orEmpty()).toMutableStateList() }

    /** Which row is open for re-pointing — one picker, reused, rather than `n`. */
    val choosing = remember(batch) { mutableStateOf<Int?>(null) }

    // Both strings are resolved during composition because onSave runs outside composition, where
    // stringResource cannot be called.
    val nothingNew = stringResource(Res.string.totp_import_nothing)
    val newIssuer = stringResource(Res.string.home_totp)

    // Platform back cancels the import.
    BackHandler(onBack = onCancel)

    // Nothing reaches the vault until save, so cancelling, whether by button or by back, discards
    // every re-pointing the user made.
    FormScaffold(
        title = stringResource(Res.string.totp_import_title),
        onCancel = onCancel,
        onSave = {
            // Changes are worked out against the vault as it is now.
            val logins = repo.vault.value?.logins.orEmpty()
            val (added, creates) = AuthenticatorImport.changes(batch, targets, logins, newIssuer)
            if (added.isEmpty() && creates.isEmpty()) {
                // An empty result still leaves the screen, through the same exit as cancel, after
                // telling the user there was nothing to add.
                platform.showMessage(nothingNew)
                onCancel()
            } else {
                // Whatever Int addTotpKeys returns is handed to onAdded unchanged.
                onAdded(repo.addTotpKeys(added, creates))
            }
        },
    ) {
        Spacer(Modifier.height(4.dp))
        // batch.index is zero-based and is shown one-based. For example, index 0 of size 3 reads
        // as part 1 of 3. Single-part exports skip the heading entirely.
        if (batch.size > 1) {
            // Which part of a multi-part export this is.
            Text(
                stringResource(Res.string.totp_import_batch, batch.index + 1, batch.size),
                modifier = Modifier.padding(start = 4.dp),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(4.dp))
        }
        Text(
            stringResource(Res.string.totp_import_intro),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 4.dp, end = 4.dp),
        )
        Spacer(Modifier.height(12.dp))
        // targets[index] depends on targets having exactly one entry per key. That holds because
        // the plan is built from this same batch and is rebuilt when the batch changes.
        batch.keys.forEachIndexed { index, key ->
            val target = targets[index]
            // The lambda captures its row's index, so a press opens the picker for that row only.
            ImportRow(
                exported = key,
                target = target,
                logins = vault?.logins.orEmpty(),
                // Only rows headed for a new or an existing login can be
                // re-pointed; the others get no picker.
                onClick = if (target == ImportTarget.New || target is ImportTarget.Into)
                    ({ choosing.value = index }) else null,
            )
        }
        Spacer(Modifier.height(24.dp))
    }

    // For example, with rows 0→Into(a), 1→New and 2→Into(b), opening row 2 gives taken = {a}.
    // Login b stays offered, so the row's current choice still appears selected.
    choosing.value?.let { index ->
        // Logins already claimed by another row aren't offered.
        val taken = targets.filterIndexed { i, _ -> i != index }
            .filterIsInstance<ImportTarget.Into>()
            .map { it.loginId }
            .toSet()
        // onPick replaces the row's entry in the snapshot list and closes the dialog, which makes
        // that row recompose with its new label. Dismissing leaves the entry untouched.
        ImportTargetDialog(
            exported = batch.keys[index],
            current = targets[index],
            logins = vault?.logins.orEmpty(),
            taken = taken,
            onPick = { targets[index] = it; choosing.value = null },
            onDismiss = { choosing.value = null },
        )
    }
}

/** A single imported account and where it will go. */
@Composable
internal fun ImportRow(exported: ExportedKey, target: ImportTarget, logins: List<LoginItem>, onClick: (() -> Unit)?) {
    val nameColor = MaterialTheme.colorScheme.onSurface
    val quietColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Exists and Unsupported rows get a fixed label. Their rows also receive a null onClick, so
    // the label cannot change.
    val targetLabel = when (target) {
        ImportTarget.New -> stringResource(Res.string.totp_import_to_new)
        is ImportTarget.Into -> logins.find { it.id == target.loginId }
            ?.let { stringResource(Res.string.totp_import_to_login, loginText(it)) }
            ?: stringResource(Res.string.totp_import_to_new) // the login is no longer in the vault
        ImportTarget.Exists -> stringResource(Res.string.totp_import_exists)
        ImportTarget.Unsupported -> stringResource(Res.string.totp_import_unsupported)
    }
    // Only re-pointable rows react to presses.
    val highlight = if (onClick != null) {
        // Only this branch makes the row pressable. The highlight goes on before the padding, so
        // the rounded press area spans the padded row.
        Modifier.pressHighlight(RoundedCornerShape(16.dp), onClick = onClick)
    } else Modifier
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(highlight)
            .padding(horizontal = 8.dp, vertical = 10.dp)
            // Rows that can't be re-pointed are dimmed.
            .alpha(if (onClick != null) 1f else 0.6f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A key with no issuer falls back to its account name for the avatar.
        AvatarTile(exported.issuer.ifEmpty { exported.account })
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                totpLoginLine(exported.issuer, exported.account, nameColor, quietColor),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                targetLabel,
                style = MaterialTheme.typography.bodySmall,
                color = if (onClick != null) MaterialTheme.colorScheme.primary else quietColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing arrow appears exactly when the row is pressable, matching the
        // primary-coloured label above it.
        if (onClick != null) {
            Spacer(Modifier.width(8.dp))
            // Marks the row as opening a picker.
            Icon(
                Icons.Default.ArrowDropDown,
                contentDescription = null,
                tint = quietColor,
            )
        }
    }
}

/** Which login a code attaches to (or whether it becomes one of its own). */
@Composable
internal fun ImportTargetDialog(
    exported: ExportedKey,
    current: ImportTarget,
    logins: List<LoginItem>,
    taken: Set<String>,
    onPick: (ImportTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query is remembered without keys. The dialog leaves composition whenever choosing is
    // null, so every opening starts with an empty search.
    val query = remember { mutableStateOf("") }
    // Only a login with no key yet, and not claimed by another row, can take
    // this code.
    val candidates = remember(logins, taken) {
        // Logins that already carry a key are never offered, and neither is a login claimed by
        // another row. If none qualify, the list below still holds the new-login choice.
        logins.filter { it.totp.isBlank() && it.id !in taken }
    }
    // Search filters; among whatever matches, the logins the reconciler
    // itself would have suggested come first.
    val matches = remember(candidates, query.value) {
        // sortedByDescending is a stable sort. Logins that AuthenticatorImport.matches ranks
        // equally therefore keep the order VaultSearch returned them in.
        VaultSearch.logins(candidates, query.value)
            .sortedByDescending { AuthenticatorImport.matches(exported, it) }
    }
    val nameColor = MaterialTheme.colorScheme.onSurface
    val quietColor = MaterialTheme.colorScheme.onSurfaceVariant
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.totp_import_choose)) },
        text = {
            Column {
                // The code being placed.
                Text(
                    totpLoginLine(exported.issuer, exported.account, nameColor, quietColor),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // With no candidates, only the new-login choice remains, so the search field is
                // hidden.
                if (candidates.isNotEmpty()) {
                    // Only worth having when there's a list to narrow.
                    Spacer(Modifier.height(12.dp))
                    SlimOutlinedField(
                        query.value, { query.value = it },
                        stringResource(Res.string.search_placeholder),
                    )
                }
                // The scrolling list is capped at 320 dp.
                Spacer(Modifier.height(8.dp))
                // A deep vault must not push the dialog's button off screen —
                // scroll within a capped height.
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    // The new-login choice is the first item and is never filtered by the search,
                    // so there is always at least one option.
                    item(key = "new") {
                        ChoiceRow(
                            stringResource(Res.string.totp_import_to_new),
                            current == ImportTarget.New,
                        ) { onPick(ImportTarget.New) }
                    }
                    // Login ids serve as item keys, so a row keeps its identity when the search
                    // reorders the list.
                    items(matches, key = { it.id }) { login ->
                        ChoiceRow(loginText(login), (current as? ImportTarget.Into)?.loginId == login.id) {
                            onPick(ImportTarget.Into(login.id))
                        }
                    }
                }
            }
        },
        confirmButton = { PressScaleTextButton(onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
    )
}

/**
 * A radio-style line used by the target picker.
 */
@Composable
private fun ChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The Row and its RadioButton share one onClick, so pressing the text or the radio both pick
    // the option.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick).handCursor()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(12.dp))
        Text(
            text,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Choose one account of a multi-account export, shown in the order the
 * export lists them.
 */
@Composable
fun ExportAccountPicker(batch: ExportBatch, onPick: (ExportedKey) -> Unit, onDismiss: () -> Unit) {
    val nameColor = MaterialTheme.colorScheme.onSurface
    val quietColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Picking a row only calls onPick. Closing the dialog afterwards is left to the caller, while
    // Cancel and outside taps go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(Res.string.ellipsis_transfer_account)) },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 400.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // No item keys are given, so rows are identified by position. That is enough
                // because the list mirrors batch.keys and is not filtered.
                items(batch.keys) { exported ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { onPick(exported) }.handCursor()
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // As in the import rows, an empty issuer falls back to the account name.
                        AvatarTile(exported.issuer.ifEmpty { exported.account })
                        Spacer(Modifier.width(12.dp))
                        Text(
                            totpLoginLine(exported.issuer, exported.account, nameColor, quietColor),
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        },
        confirmButton = { PressScaleTextButton(onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
    )
}
