/*
 * For each true value it switches to the IO dispatcher and runs the locked inbox merge; false
 * values do nothing.
 */
package com.syrenex.sync

import com.syrenex.sys.ioDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Merges the inbox on the IO dispatcher whenever the flow reports open. */
internal class SyncOpenCollector(
    private val sync: ComputerAutoSync,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // emit returns only after the merge finishes, so collection of the flow waits on it.
        if (value) withContext(ioDispatcher) { MergeInboxUnderLock(sync)() }
    }
}
