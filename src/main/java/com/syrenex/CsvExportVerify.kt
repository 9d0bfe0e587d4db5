/*
 * Checks a password before CSV export by testing whether the repository can produce an encrypted
 * export with it. The busy flag stays raised only while the background call runs.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Confirm step: checks the entered password by attempting an encrypted export on Default.
 * On success clears the error and flips the verified flag; on mismatch shows [wrongPassword].
 */
internal suspend fun csvExportVerify(
    wrongPassword: String,
    csvBusy: MutableState<Boolean>,
    repository: VaultRepository,
    entered: String,
    csvError: MutableState<String?>,
    verified: MutableState<Boolean>,
) {
    csvBusy.value = true
    val ok = withContext(Dispatchers.Default) {
        // Any non-null export counts as a match, and the exported result itself is discarded.
        repository.exportEncryptedVault(entered) != null
    }
    // Busy is cleared before branching, so it is reset on both outcomes.
    csvBusy.value = false
    if (ok) {
        csvError.value = null
        verified.value = true
    } else {
        csvError.value = wrongPassword
    }
}
