/*
 * Results are delivered only by writing into the MutableState holders passed in, which the UI
 * shares and observes, or by a platform message; nothing is returned. invoke must be called from a
 * coroutine, and after withContext it resumes on the caller's dispatcher, so every state write
 * happens there rather than on Default. Each branch sets only its own holders and leaves the
 * others untouched.
 */
package com.syrenex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syrenex.res.Res
import com.syrenex.res.action_import
import com.syrenex.res.action_ok
import com.syrenex.res.import_bw_argon2_body
import com.syrenex.res.import_bw_argon2_title
import com.syrenex.res.import_encrypted_bw_body
import com.syrenex.res.import_encrypted_bw_title
import com.syrenex.res.import_failed
import com.syrenex.res.import_file_password
import com.syrenex.res.import_locked_body
import com.syrenex.res.import_locked_title
import com.syrenex.res.import_subtitle
import com.syrenex.res.import_summary_body
import com.syrenex.res.import_summary_delete
import com.syrenex.res.import_summary_title
import com.syrenex.res.import_title
import com.syrenex.res.import_unrecognized
import com.syrenex.res.import_wrong_password
import com.syrenex.sys.epochMillis

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Runs an import of a picked file: reading, parsing and (on success) writing to the repository
 * happen on the Default dispatcher, then the outcome is turned into a message, a help overlay,
 * the summary, or the unlock modal for locked sources.
 */
private class DataImportHandler(
    private val platform: Platform,
    private val failedMsg: String,
    private val unrecognizedMsg: String,
    private val repository: VaultRepository,
    private val file: PickedFile,
    private val importHelp: MutableState<Pair<StringResource, StringResource>?>,
    private val importSummaryLocked: MutableState<Boolean>,
    private val importSummary: MutableState<ImportData?>,
    private val importLockedError: MutableState<String?>,
    private val importLockedFile: MutableState<LockedImport?>,
) {
    suspend operator fun invoke() {
        val outcome = withContext(Dispatchers.Default) {
            // runCatching turns any exception from opening, parsing or writing into null, which
            // becomes the failed message; use closes the stream on both paths.
            runCatching {
                val o = file.open().use { readImport(it, epochMillis()) }
                // Commit the imported rows on this same background pass.
                if (o is ImportOutcome.Success) {
                    repository.importItems(o.data.logins, o.data.cards, o.data.ids, o.data.notes)
                }
                o
            }.getOrNull()
        }
        // The when covers null and every outcome kind, so no result type is silently dropped.
        when (outcome) {
            null -> platform.showMessage(failedMsg, true)
            ImportOutcome.Unrecognized -> platform.showMessage(unrecognizedMsg, true)
            // Encrypted Bitwarden account export: show the matching help overlay.
            ImportOutcome.BitwardenAccountLocked -> importHelp.value =
                Res.string.import_encrypted_bw_title to Res.string.import_encrypted_bw_body
            // Bitwarden export sealed by argon2id.
            ImportOutcome.BitwardenArgon2 -> importHelp.value =
                Res.string.import_bw_argon2_title to Res.string.import_bw_argon2_body
            is ImportOutcome.Success -> {
                // Show the counts view, not the locked modal.
                importSummaryLocked.value = false
                importSummary.value = outcome.data
            }
            // Encrypted/locked forms: same unlock modal for both. Clear any stale error and arm the modal.
            is ImportOutcome.SamsungPassLocked -> {
                importLockedError.value = null
                // The two locked branches differ only in wrapping the file as Samsung or
                // Bitwarden.
                importLockedFile.value = LockedImport.Samsung(outcome.file)
            }
            is ImportOutcome.BitwardenPasswordLocked -> {
                importLockedError.value = null
                importLockedFile.value = LockedImport.Bitwarden(outcome.file)
            }
        }
    }
}

/**
 * The settings row "Import from another app": picks a file and imports it, then shows the summary,
 * a help text for exports that cannot be opened here, or the file-password prompt for locked ones.
 * The locked-file prompt and the summary share one set of state holders with [dataImportUnlock].
 */
@Composable
fun DataImportRow() {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    val importHelp = remember { mutableStateOf<Pair<StringResource, StringResource>?>(null) }
    // True when the summary follows a password-protected file, which needs no reminder to delete it.
    val importSummaryLocked = remember { mutableStateOf(false) }
    val importSummary = remember { mutableStateOf<ImportData?>(null) }
    val importLockedError = remember { mutableStateOf<String?>(null) }
    val importLockedFile = remember { mutableStateOf<LockedImport?>(null) }
    val importLockedBusy = remember { mutableStateOf(false) }
    val failedMsg = stringResource(Res.string.import_failed)
    val unrecognizedMsg = stringResource(Res.string.import_unrecognized)
    val wrongFilePassword = stringResource(Res.string.import_wrong_password)
    val openFile = platform.rememberOpenFile { file ->
        if (file != null) scope.launch {
            DataImportHandler(
                platform, failedMsg, unrecognizedMsg, repository, file,
                importHelp, importSummaryLocked, importSummary, importLockedError, importLockedFile,
            )()
        }
    }

    NavRow(
        icon = Icons.Default.FileOpen,
        title = stringResource(Res.string.import_title),
        subtitle = stringResource(Res.string.import_subtitle),
        onClick = { openFile(arrayOf("*/*")) },
    )

    importHelp.value?.let { (title, body) ->
        AlertDialog(
            onDismissRequest = { importHelp.value = null },
            confirmButton = { TextButton(onClick = { importHelp.value = null }) { Text(stringResource(Res.string.action_ok)) } },
            title = { Text(stringResource(title)) },
            text = { Text(stringResource(body)) },
        )
    }
    importLockedFile.value?.let { file ->
        MasterPasswordDialog(
            title = stringResource(Res.string.import_locked_title),
            body = stringResource(Res.string.import_locked_body),
            confirmLabel = stringResource(Res.string.action_import),
            error = importLockedError.value,
            busy = importLockedBusy.value,
            onConfirm = { entered ->
                scope.launch {
                    dataImportUnlock(
                        wrongFilePassword, platform, unrecognizedMsg, importLockedBusy, file, entered,
                        importLockedError, repository, importLockedFile, importSummaryLocked, importSummary,
                    )
                }
            },
            onDismiss = {
                if (!importLockedBusy.value) {
                    importLockedFile.value = null
                    importLockedError.value = null
                }
            },
            label = stringResource(Res.string.import_file_password),
        )
    }
    importSummary.value?.let { data ->
        AlertDialog(
            onDismissRequest = { importSummary.value = null },
            confirmButton = { TextButton(onClick = { importSummary.value = null }) { Text(stringResource(Res.string.action_ok)) } },
            title = { Text(stringResource(Res.string.import_summary_title)) },
            text = {
                Column {
                    Text(
                        stringResource(
                            Res.string.import_summary_body,
                            data.logins.size, data.cards.size, data.ids.size, data.notes.size, data.skipped,
                        ),
                    )
                    if (!importSummaryLocked.value) {
                        Spacer(Modifier.height(12.dp))
                        Text(stringResource(Res.string.import_summary_delete))
                    }
                }
            },
        )
    }
}
