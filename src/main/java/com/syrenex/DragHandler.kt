/*
 * Runs the pointer gesture loop for a row and wires each drag phase to its own handler object, all
 * sharing one drag state. A drag starts, moves, then ends or cancels, and both endings drop the
 * row through DragEnd.
 */
package com.syrenex

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Receives the drag gestures: start, move, and release/cancel to drop. */
internal class DragHandler(
    private val drag: RowDrag,
    private val haptics: HapticFeedback,
    private val rows: SnapshotStateList<TotpEntry>,
    private val currentIndex: State<Int>,
    private val currentOnOrder: State<(List<String>) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The arguments map in order to onDragStart, onDragEnd, onDragCancel and onDrag. Passing
        // State holders lets these long-lived callbacks read the current index and order callback
        // at each event.
        detectDragGestures(
            StartDrag(drag, haptics, rows, currentIndex),
            DragEnd(drag, rows, currentOnOrder),
            DragEnd(drag, rows, currentOnOrder),
            DragMove(drag),
        )
    }
}
