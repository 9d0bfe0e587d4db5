/*
 * Stores whether auto-sync is on and when each pairing last synced; optional members default to
 * doing nothing or null.
 */
package com.syrenex.sync

import kotlinx.coroutines.flow.StateFlow

/** The stored auto-sync switch and per-pairing sync times. */
interface AutoSyncSwitch {
    /**
     * Observers see each change of the switch.
     */
    val enabled: StateFlow<Boolean>

    fun set(enabled: Boolean)

    fun lastSync(pairingId: String): Long

    fun recordSync(result: SyncResult.Synced) {}

    /** Which of a pairing's two beacon ids is ours; null if unknown. */
    fun flip(pairingId: String): Boolean? = null

    /** Whether background work is limited, and a way to lift it. Null where there is none. */
    val background: BackgroundLimit? get() = null
}
