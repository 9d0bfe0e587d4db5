/*
 * Imports a password-protected file in two background stages: decrypt, then parse and merge into
 * the repository. The outcome is reported through the shared dialog state.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import com.syrenex.sys.epochMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Locked path: decrypts with the file password on Default, then parses + merges on Default.
 * A null file-password decrypt reports [wrongFilePassword]; only a parse miss says [unrecognizedMsg].
 */
internal suspend fun dataImportUnlock(
    wrongFilePassword: String,
    platform: Platform,
    unrecognizedMsg: String,
    importLockedBusy: MutableState<Boolean>,
    file: LockedImport,
    entered: String,
    importLockedError: MutableState<String?>,
    repository: VaultRepository,
    importLockedFile: MutableState<LockedImport?>,
    importSummaryLocked: MutableState<Boolean>,
    importSummary: MutableState<ImportData?>,
) {
    importLockedBusy.value = true
    val text = withContext(Dispatchers.Default) { file.decrypt(entered) }
    // A null decrypt means the password did not match. The pending file is kept, so the prompt
    // stays open for another try.
    if (text == null) {
        importLockedBusy.value = false
        importLockedError.value = wrongFilePassword
        return
    }
    val parsed = withContext(Dispatchers.Default) {
        val data = file.parse(text, epochMillis())
        // A null parse skips the merge entirely, and no items are added.
        data?.let { repository.importItems(it.logins, it.cards, it.ids, it.notes) }
        data
    }
    importLockedBusy.value = false
    // Clearing the pending file closes the locked prompt for both parse outcomes.
    importLockedFile.value = null
    importLockedError.value = null
    if (parsed == null) platform.showMessage(unrecognizedMsg, true)
    else {
        // Items are already merged at this point. The flag and summary only drive the follow-up
        // confirmation display.
        importSummaryLocked.value = true
        importSummary.value = parsed
    }
}
