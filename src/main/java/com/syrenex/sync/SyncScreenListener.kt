/*
 * Collects screen open and close booleans; only an opening can cancel the coordinator's offer, and
 * only while the syncing lock is free.
 */
package com.syrenex.sync

import kotlinx.coroutines.flow.FlowCollector

/** Follows the sync screen: when it opens while no sync holds the lock, the running offer is
 *  cancelled; either way the change is logged and the ids are updated. */
internal class SyncScreenListener(private val automatic: ComputerAutoSync) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // A held lock leaves the offer running; a null offering is skipped.
            if (!automatic.syncing.isLocked) automatic.offering?.cancel()
        }
        automatic.log(if (value) "the sync screen serves: ids off" else "the sync screen closed: ids on")
        automatic.updateIds()
    }
}
