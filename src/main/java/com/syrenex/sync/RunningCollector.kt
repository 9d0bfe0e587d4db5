/*
 * Keeps at most one sync loop alive: each emission cancels the previous job, and only a true value
 * launches a fresh loop in the sync's scope.
 */
package com.syrenex.sync

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Cancels the current run on every change and, when the value is on,
 * launches a new one.
 */
internal class RunningCollector(
    private val sync: ComputerAutoSync,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        sync.running?.cancel()
        sync.running = if (value) sync.scope.launch(block = RunSyncLoop(sync)) else null
    }
}
