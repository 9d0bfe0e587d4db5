/*
 * A search resolves to one of four outcomes: a sync result in one of two forms, no match, or a
 * blocker that stopped it.
 */
package com.syrenex

import com.syrenex.sync.SyncBlocker
import com.syrenex.sync.SyncResult

/** What a vault search resolved to. */
internal sealed interface SearchOutcome {
    class Done(val result: SyncResult) : SearchOutcome

    class Answered(val result: SyncResult) : SearchOutcome

    data object NotFound : SearchOutcome

    class Unavailable(val blocker: SyncBlocker) : SearchOutcome
}
