/*
 * Connects to a found computer, switches the shown step to syncing, and then either pairs and
 * syncs or only syncs, depending on pair. The result goes to searchingSideAfter before it is
 * returned. In the pairing path, the UI is reached only through shared state: the code is written
 * to code, a fresh deferred is placed in answer, and the sync suspends until something completes
 * that deferred.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import com.syrenex.sync.DeviceSearch
import com.syrenex.sync.PhoneNotFound
import com.syrenex.sync.SyncClient
import com.syrenex.sync.SyncPlatform
import com.syrenex.sync.SyncVault
import kotlinx.coroutines.CompletableDeferred

/**
 * Runs one sync on the searching side. Connects to a computer, pairs first
 * when [pair] is set, then syncs and returns the sync result.
 */
internal class SearchingSideSync(
    private val search: DeviceSearch,
    private val vault: SyncVault,
    private val sync: SyncPlatform,
    private val pair: Boolean,
    private val step: MutableState<SearchStep>,
    private val code: MutableState<String?>,
    private val answer: MutableState<CompletableDeferred<Boolean>?>,
    private val platform: Platform,
    private val repository: VaultRepository,
) {
    /** Waits up to a minute for a connection, then runs the sync over it. */
    suspend operator fun invoke(): SearchOutcome.Done {
        // The 60000 ms limit is passed to connect, and use closes the link when the block ends,
        // whether by the return below or by an exception.
        (search.connect(60000L) ?: throw PhoneNotFound()).use { link ->
            step.value = SearchStep.SYNCING
            val client = SyncClient(
                link = link,
                vault = vault,
                pairings = sync.pairings,
                deviceName = link.computerName,
                kind = sync.kind,
                flip = { sync.auto?.flip(it) },
            )
            val result = if (pair) {
                // Shows the pairing code and waits for the user's answer.
                client.pairAndSync(searchCodeReply(code, answer))
            } else {
                client.sync()
            }
            // This runs inside use, so follow-up handling happens while the link is still open.
            afterSearch(platform, sync, repository, result)
            return SearchOutcome.Done(result)
        }
    }
}
