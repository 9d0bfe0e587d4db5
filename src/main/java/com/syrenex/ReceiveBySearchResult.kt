/*
 * Connects to the device the search found and runs pairing followed by syncing over that link.
 * Each pairing code is routed to the user for confirmation.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import com.syrenex.sync.DeviceSearch
import com.syrenex.sync.PhoneNotFound
import com.syrenex.sync.SyncClient
import com.syrenex.sync.SyncPlatform
import com.syrenex.sync.SyncResult
import com.syrenex.sync.SyncVault
import kotlinx.coroutines.CompletableDeferred

/** Connects to the found computer, then pairs and syncs, asking the user to confirm the pairing code. */
internal suspend fun receiveBySearchResult(
    search: DeviceSearch,
    vault: SyncVault,
    sync: SyncPlatform,
    finding: MutableState<Finding>,
    code: MutableState<String?>,
    answer: MutableState<CompletableDeferred<Boolean>?>,
): SyncResult {
    // use closes the link whether the block returns or throws.
    return (search.connect(60_000L) ?: throw PhoneNotFound()).use { link ->
        finding.value = Finding.SYNCING
        // Through the safe call, flip answers null when sync.auto is null.
        SyncClient(link, vault, sync.pairings, link.computerName, kind = sync.kind, flip = { sync.auto?.flip(it) })
            .pairAndSync { digits -> receiveBySearchPairCode(digits, code, answer) }
    }
}
