/*
 * Exposes AutoSyncState.flip as a plain function from pairing id to Boolean, for callers taking
 * lambdas.
 */
package com.syrenex.sync

/** [AutoSyncState.flip] as a function of the pairing id. */
internal class FlipFunction(
    private val state: AutoSyncState,
) : (String) -> Boolean {

    override fun invoke(pairingId: String) = state.flip(pairingId)
}
