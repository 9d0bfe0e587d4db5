/*
 * Turns the current vault snapshot into CSV bytes, writes them to a picked file off the main
 * thread, and reports the result as a message.
 */
package com.syrenex

import com.syrenex.sys.ioDispatcher
import kotlinx.coroutines.withContext

/**
 * Writes the vault as CSV into the picked file on the IO dispatcher and reports
 * [savedMsg] or [failedMsg].
 */
internal suspend fun csvExportSave(
    platform: Platform,
    savedMsg: String,
    failedMsg: String,
    repository: VaultRepository,
    file: PickedFile,
) {
    val written = withContext(ioDispatcher) {
        // runCatching turns a failed write into a failed Result, so it shows the failure message
        // instead of throwing.
        runCatching {
            file.write(buildVaultCsv(repository.vault.value).encodeToByteArray())
        }
    }
    // A cancelled save reports neither message.
    if (written.exceptionOrNull() is SaveCancelled) return
    platform.showMessage(if (written.isSuccess) savedMsg else failedMsg, true)
}
