/*
 * Results are delivered only by writing into the MutableState holders passed in, which the UI
 * shares and observes, or by a platform message; nothing is returned. invoke must be called from a
 * coroutine, and after withContext it resumes on the caller's dispatcher, so every state write
 * happens there rather than on Default. Each branch sets only its own holders and leaves the
 * others untouched.
 */
package com.syrenex

import androidx.compose.runtime.MutableState

import com.syrenex.res.Res
import com.syrenex.res.import_bw_argon2_body
import com.syrenex.res.import_bw_argon2_title
import com.syrenex.res.import_encrypted_bw_body
import com.syrenex.res.import_encrypted_bw_title
import com.syrenex.sys.epochMillis

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.StringResource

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
