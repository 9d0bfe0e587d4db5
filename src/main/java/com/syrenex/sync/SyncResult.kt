package com.syrenex.sync

/** Outcome of one sync run. */
sealed interface SyncResult {

    /**
     * Reached the other end and merged. [changedHere] and [changedThere] say what
     * actually moved: either or both may be false.
     * [newlyPaired] is true when this run concluded a pairing.
     */
    class Synced(
        val peerName: String,
        val changedHere: Boolean,
        val changedThere: Boolean,
        val newlyPaired: Boolean,
        /** This run created the vault. */
        val vaultCreated: Boolean = false,
        /** The pairing this run used; empty by default. */
        val pairingId: String = "",
        /** The peer received data it could only hold. */
        val held: Boolean = false,
        /** A flag reported by the peer, or `null` when there is none. */
        val peerFlip: Boolean? = null,
    ) : SyncResult

    /** Did not sync, for [reason]. */
    class Failed(val reason: SyncFailure) : SyncResult
}
