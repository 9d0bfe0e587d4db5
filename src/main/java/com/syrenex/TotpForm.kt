/*
 * The form that adds one authenticator code. The key is typed, pasted or read from a QR code in
 * TotpKeyEditor. A valid key is placed like one key of an authenticator export: plan suggests a
 * login without a code that looks like the same service, or a new login, and the row under the
 * editor opens ImportTargetDialog to point it elsewhere. Save stores it through changes and
 * addTotpKeys. An export read in the editor opens AuthenticatorImportList in the form's place.
 */
package com.syrenex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrenex.res.Res
import com.syrenex.res.home_totp
import com.syrenex.res.label_totp_code
import com.syrenex.totp.ExportBatch
import com.syrenex.totp.ExportedKey
import com.syrenex.totp.TotpKey

import org.jetbrains.compose.resources.stringResource

/** Adds a code to a login, or as a new login; [onDismiss] leaves after saving, [onBack] without. */
@Composable
fun TotpForm(onBack: () -> Unit, onDismiss: () -> Unit) {
    val repo = LocalVaultRepository.current
    val vault by repo.vault.collectAsState()
    val logins = vault?.logins.orEmpty()
    var value by remember { mutableStateOf("") }
    // An export read in the editor, shown as its import list until saved or cancelled.
    var importing by remember { mutableStateOf<ExportBatch?>(null) }
    // The editor leaves the delete-the-image reminder of an export to this form.
    var remindToDelete by remember { mutableStateOf(false) }
    var choosing by remember { mutableStateOf(false) }
    // New logins without an issuer or account are named like in the export import.
    val unnamed = stringResource(Res.string.home_totp)

    // The key as a batch of one, so the export's planning and saving place it.
    val batch = remember(value) {
        val key = TotpKey.parse(value) ?: return@remember null
        val link = TotpKey.normalize(value) ?: return@remember null
        ExportBatch(listOf(ExportedKey(key.issuer.orEmpty(), key.account.orEmpty(), link)), 0, 1, 0)
    }
    // The user's pick, until the key changes; otherwise the planned target.
    var picked by remember(batch) { mutableStateOf<ImportTarget?>(null) }
    val planned = remember(batch, logins) { batch?.let { AuthenticatorImport.plan(it, logins).single() } }
    val target = picked ?: planned
    val movable = target == ImportTarget.New || target is ImportTarget.Into

    val exported = importing
    if (exported != null) {
        AuthenticatorImportList(exported, onCancel = { importing = null }, onAdded = { onDismiss() })
    } else FormScaffold(
        title = stringResource(Res.string.label_totp_code),
        onCancel = onBack,
        saveEnabled = batch != null && movable,
        onSave = {
            if (batch != null && target != null) {
                val (added, creates) = AuthenticatorImport.changes(batch, listOf(target), repo.vault.value?.logins.orEmpty(), unnamed)
                repo.addTotpKeys(added, creates)
                onDismiss()
            }
        },
    ) {
        Spacer(Modifier.height(4.dp))
        TotpKeyEditor(
            value = value,
            onValueChange = { value = it },
            onKeyRead = {},
            onExport = { read, viaImage ->
                importing = read
                remindToDelete = viaImage
            },
        )
        if (batch != null && target != null) {
            ImportRow(batch.keys.single(), target, logins, onClick = if (movable) ({ choosing = true }) else null)
        }
    }

    if (choosing && batch != null && target != null) {
        ImportTargetDialog(
            exported = batch.keys.single(),
            current = target,
            logins = logins,
            taken = emptySet(),
            onPick = { picked = it; choosing = false },
            onDismiss = { choosing = false },
        )
    }
    if (remindToDelete) DeleteImageReminder { remindToDelete = false }
}
