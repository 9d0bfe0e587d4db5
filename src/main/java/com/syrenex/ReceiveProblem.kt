/*
 * A when over this sealed type must handle three cases: nothing found, a SyncFailure, or a
 * SyncBlocker.
 */
package com.syrenex

import com.syrenex.sync.SyncBlocker
import com.syrenex.sync.SyncFailure

/** Why receiving could not complete. */
internal sealed interface ReceiveProblem {
    /**
     * Carries no detail, so one shared instance serves.
     */
    data object NotFound : ReceiveProblem

    /** Receiving failed for [reason]. */
    class Failed(val reason: SyncFailure) : ReceiveProblem

    /** Receiving is blocked by [blocker]. */
    class Unavailable(val blocker: SyncBlocker) : ReceiveProblem
}
