/*
 * Counts stored pairings by fetching the full pairing list from the sync platform and taking its
 * size.
 */
package com.syrenex

import com.syrenex.sync.SyncPlatform

import kotlinx.coroutines.CoroutineScope

internal class SearchingPairingCount(
    private val sync: SyncPlatform
) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = sync.pairings.pairings().size
}
