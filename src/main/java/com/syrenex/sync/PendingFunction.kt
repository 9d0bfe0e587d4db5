/*
 * Exposes ComputerAutoSync.pending as a plain function from pairing id to Boolean, for callers
 * taking lambdas.
 */
package com.syrenex.sync

/** [ComputerAutoSync.pending] as a function of the pairing id. */
internal class PendingFunction(
    private val sync: ComputerAutoSync,
) : (String) -> Boolean {

    override fun invoke(pairingId: String) = sync.pending(pairingId)
}
