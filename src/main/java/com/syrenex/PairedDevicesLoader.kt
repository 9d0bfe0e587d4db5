/*
 * Loads every stored pairing from the sync platform and returns them sorted so the most recently
 * paired device comes first.
 */
package com.syrenex

import com.syrenex.sync.Pairing
import com.syrenex.sync.SyncPlatform

import kotlinx.coroutines.CoroutineScope

internal class PairedDevicesLoader(
    private val sync: SyncPlatform
) : suspend (CoroutineScope) -> List<Pairing> {
    override suspend fun invoke(scope: CoroutineScope): List<Pairing> = sync.pairings.pairings().sortedByDescending { it.pairedAt }
}
