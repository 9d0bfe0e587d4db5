/*
 * Begins a row drag at the long-press position by preparing the drag state and giving haptic
 * feedback.
 */
package com.syrenex

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class StartDrag(
    private val drag: RowDrag,
    private val haptics: HapticFeedback,
    private val rows: SnapshotStateList<TotpEntry>,
    private val currentIndex: State<Int>,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // The row ids are recorded before start runs, so they hold the order from before the drag.
        drag.before = ids(rows)
        // Start uses the row's index as currently held in State.
        drag.start(currentIndex.value)
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}
