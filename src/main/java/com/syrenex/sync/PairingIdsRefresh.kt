/*
 * Reacts to each Long emission by flagging every pairing id, then updating ids and offering; the
 * emitted value itself is ignored.
 */
package com.syrenex.sync

import kotlinx.coroutines.flow.FlowCollector

/** On each emission, marks all pairings' ids as changed here, updates the ids and offers soon. */
internal class PairingIdsRefresh(private val automatic: ComputerAutoSync) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        automatic.state.changedHere(automatic.pairings.pairings().map { it.id })
        automatic.updateIds()
        automatic.offerSoon()
    }
}
