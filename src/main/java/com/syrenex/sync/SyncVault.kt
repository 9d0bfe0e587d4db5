package com.syrenex.sync

import kotlinx.coroutines.flow.StateFlow

/**
 * The ways sync is allowed to touch the vault.
 */
interface SyncVault {
    /**
     * The plaintext to merge and the value its change counter had when it was
     * read.
     */
    fun syncSnapshot(): SyncSnapshot

    /** Whether [remote] can be held. */
    fun holdable(remote: ByteArray): Boolean

    /** Merges [remote] into this vault and says what changed. */
    fun mergeFromSync(remote: ByteArray): MergeOutcome

    /**
     * Write [merged] as this vault. [snapshotRevision] is the counter read with
     * the snapshot this merge started from.
     */
    fun applyFromSync(merged: ByteArray, snapshotRevision: Long): ApplyOutcome

    /** Counter of local changes to the vault. */
    val localChanges: StateFlow<Long>
}
