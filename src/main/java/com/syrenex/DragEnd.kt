/*
 * Finishes a released drag by passing the drag, rows and order callback to dropped.
 */
package com.syrenex

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DragEnd(
    private val drag: RowDrag,
    private val rows: SnapshotStateList<TotpEntry>,
    private val currentOnOrder: State<(List<String>) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // Release and cancel both go through this same dropped call.
        dropped(drag, rows, currentOnOrder)
    }
}
