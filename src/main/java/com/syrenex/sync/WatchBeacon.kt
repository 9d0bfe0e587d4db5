/*
 * Builds a block that never returns: notes are collected in a child coroutine while the beacon
 * collection runs alongside it.
 */
package com.syrenex.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Logs the watcher's notes and beacons; when a beacon fits, checks again two seconds later
 *  and, if the current beacon still fits the same way, tells the coordinator. */
internal fun watchBeacon(watcher: BluetoothWatcher, automatic: ComputerAutoSync): suspend CoroutineScope.() -> Nothing = {
    launch { watcher.notes.collect { note -> automatic.log("bluetooth: $note") } }
    watcher.beacon.collect { address ->
        if (address.isNotEmpty()) automatic.log("beacon: $address")
        // Addresses with no fitting value stop here; empty ones skip logging but still reach this
        // check.
        val fittingAt = BluetoothWatcher.fitting(address) ?: return@collect
        // Each fit launches its own delayed check against the watcher's current beacon.
        launch { delay(ComputerAutoSync.ABORTED_FOR_MILLIS); if (BluetoothWatcher.fitting(watcher.beacon.value) == fittingAt) automatic.fewerFit(watcher, fittingAt) }
    }
}
