/*
 * Accessibility action body that moves the current row to the index one lower, using the shared
 * moveTo helper.
 */
package com.syrenex

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Moves the row one slot up. */
internal class MoveUpAction(
    private val currentIndex: State<Int>,
    private val rows: SnapshotStateList<TotpEntry>,
    private val currentOnOrder: State<(List<String>) -> Unit>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The index is read from State at call time, so the row's latest position is used.
        moveTo(rows, currentOnOrder, currentIndex.value, currentIndex.value - 1)
        return true
    }
}
