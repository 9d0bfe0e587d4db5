/*
 * Accessibility action body that moves the current row to the index one higher, using moveTo.
 */
package com.syrenex

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Moves the row one slot down. */
internal class MoveDownAction(
    private val currentIndex: State<Int>,
    private val rows: SnapshotStateList<TotpEntry>,
    private val currentOnOrder: State<(List<String>) -> Unit>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Reading currentIndex.value here, not at construction, uses the position after any
        // earlier moves.
        moveTo(rows, currentOnOrder, currentIndex.value, currentIndex.value + 1)
        // The action always reports itself as handled.
        return true
    }
}
