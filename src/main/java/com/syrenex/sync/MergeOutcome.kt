/*
 * Outcome of a merge: merged bytes with flags for which side changed, or one of four failure
 * cases.
 */
package com.syrenex.sync

sealed interface MergeOutcome {
    class Merged(val bytes: ByteArray, val changedHere: Boolean, val changedThere: Boolean) : MergeOutcome
    data object Locked : MergeOutcome
    data object OtherVault : MergeOutcome
    data object Unreadable : MergeOutcome
    data object Failed : MergeOutcome
}
