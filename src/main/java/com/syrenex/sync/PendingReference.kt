/*
 * Adapts the coordinator's pending check into a plain predicate over string ids.
 */
package com.syrenex.sync

/** Asks the coordinator whether an id is pending. */
internal class PendingReference(private val automatic: ComputerAutoSync) : (String) -> Boolean {
    override fun invoke(id: String): Boolean = automatic.pending(id)
}
