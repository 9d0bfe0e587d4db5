/*
 * Handles a cancelled drag exactly like a release, through the same dropped call.
 */
package com.syrenex

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DragCancel(
    private val drag: RowDrag,
    private val rows: SnapshotStateList<TotpEntry>,
    private val currentOnOrder: State<(List<String>) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        dropped(drag, rows, currentOnOrder)
    }
}
