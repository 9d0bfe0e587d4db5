/*
 * Draws one row of a reorderable list of TOTP entries and lets the user move it by dragging a
 * handle (DragHandler) or by accessibility actions (AccessibilityActions). Both paths change the
 * shared `rows` list in place and then pass the new order of ids to the callback held in
 * `currentOnOrder`. The `drag` object is shared by every row. It records which row is being
 * dragged and which row is settling, so each row can tell how to draw itself.
 */
package com.syrenex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.zIndex


/**
 * Holds what every row needs, so one instance can draw any row when called with a row index.
 */
internal class TotpReorderListItem(
    val items: List<TotpEntry>,
    val drag: RowDrag,
    val up: String,
    val currentOnOrder: State<(List<String>) -> Unit>,
    val down: String,
    val haptics: HapticFeedback,
    val rows: SnapshotStateList<TotpEntry>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        rowIndex: Int,
    ) {
        val entry = items[rowIndex]
        // The gesture and accessibility handlers outlive recompositions, and `pointerInput(drag)`
        // does not restart when the row index changes, so they read `idx` to get the row's current
        // position rather than the index they were created with.
        val idx = rememberUpdatedState(rowIndex)
        val dragging = drag.index == rowIndex
        // Drawing the dragged or settling row at zIndex 1 keeps it above its neighbours. All other
        // rows use `animateItem` without fades, so rows slide into their new places when the list
        // order changes.
        val animate =
            when {
                dragging -> Modifier.zIndex(1f).graphicsLayer(MovingLayer(drag))
                // A row that is settling follows the settle animation instead of the finger offset,
                // so its position is still set by hand rather than by item animation.
                drag.settling == rowIndex -> Modifier.zIndex(1f).graphicsLayer(SettleLayer(drag))
                else -> with(scope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) }
            }
        ReorderRow(
            entry = entry,
            dragging = dragging,
            // Accessibility actions that move the row one place up or down.
            modifier = animate.semantics(mergeDescendants = true, properties = AccessibilityActions(rowIndex, up, rows, down, idx, currentOnOrder)),
            handle = Modifier.pointerInput(drag, DragHandler(drag, haptics, rows, idx, currentOnOrder)),
        )
    }
}
