/*
 * Adapts ComputerAutoSync.run to the suspend CoroutineScope block that launch expects, so it can
 * start as a coroutine.
 */
package com.syrenex.sync

import kotlinx.coroutines.CoroutineScope

/** Runs [ComputerAutoSync.run] as a coroutine body. */
internal class RunSyncLoop(
    private val sync: ComputerAutoSync,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        sync.run()
    }
}
