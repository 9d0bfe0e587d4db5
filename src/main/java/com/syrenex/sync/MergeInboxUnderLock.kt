/*
 * Runs the inbox merge as a suspend function while holding the sync's syncing mutex, so merges
 * never overlap.
 */
package com.syrenex.sync

import kotlinx.coroutines.sync.withLock

/** Merges the inbox into the vault while holding the sync lock. */
internal class MergeInboxUnderLock(
    private val sync: ComputerAutoSync,
) : suspend () -> Unit {

    override suspend fun invoke() {
        sync.syncing.withLock { sync.mergeInbox() }
    }
}
