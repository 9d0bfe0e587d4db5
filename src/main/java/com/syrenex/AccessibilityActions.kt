/*
 * Builds the semantics block that attaches move up and move down custom actions to a row. Each
 * action wraps a move object that shares the same rows list and order callback.
 */
package com.syrenex

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

/** Exposes "move up" / "move down" as custom accessibility actions. */
internal class AccessibilityActions(
    private val index: Int,
    private val up: String,
    private val rows: SnapshotStateList<TotpEntry>,
    private val down: String,
    private val currentIndex: State<Int>,
    private val currentOnOrder: State<(List<String>) -> Unit>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // The guards use the fixed index, while the actions read currentIndex when run. With three
        // rows, index 0 gets only down, index 2 gets only up, and index 1 gets both.
        receiver.customActions = buildList {
            if (index > 0) add(CustomAccessibilityAction(up, MoveUpAction(currentIndex, rows, currentOnOrder)))
            // A list of one row has lastIndex 0, so it gets no actions at all.
            if (index < rows.lastIndex) add(CustomAccessibilityAction(down, MoveDownAction(currentIndex, rows, currentOnOrder)))
        }
    }
}
