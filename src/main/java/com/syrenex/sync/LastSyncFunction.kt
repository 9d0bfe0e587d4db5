/*
 * Exposes AutoSyncState.lastSync as a plain function from pairing id to Long, for callers taking
 * lambdas.
 */
package com.syrenex.sync

/** [AutoSyncState.lastSync] as a function of the pairing id. */
internal class LastSyncFunction(
    private val state: AutoSyncState,
) : (String) -> Long {

    override fun invoke(pairingId: String) = state.lastSync(pairingId)
}
