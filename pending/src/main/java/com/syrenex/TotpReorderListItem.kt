/*
 * Draws one row of a reorderable list of TOTP entries and lets the user move it by dragging a
 * handle or by accessibility actions. Both paths change the shared `rows` list in place and then
 * pass the new order of ids to the callback held in `currentOnOrder`. The `drag` object is shared
 * by every row. It records which row is being dragged, how far the finger has moved, and which row
 * is settling, so each row can tell how to draw itself.
 */
package com.syrenex

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics

/**
 * Holds what every row needs, so one instance can draw any row when called with a row index.
 */
private class TotpReorderListItem(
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
        // The gesture and accessibility lambdas outlive recompositions, and `pointerInput(drag)`
        // does not restart when the row index changes, so they read `idx` to get the row's current
        // position rather than the index they were created with.
        val idx by rememberUpdatedState(rowIndex)
        val dragging = drag.index == rowIndex
        // Drawing the dragged or settling row at zIndex 1 keeps it above its neighbours. All other
        // rows use `animateItem` without fades, so rows slide into their new places when the list
        // order changes.
        val animate =
            when {
                dragging -> {
                    Modifier
                        .zIndex(1f)
                        .graphicsLayer { translationY = drag.offset }
                }
                // A row that is settling follows `settleOffset` instead of the finger offset, so
                // its position is still set by hand rather than by item animation.
                drag.settling == rowIndex -> {
                    Modifier
                        .zIndex(1f)
                        .graphicsLayer { translationY = drag.settleOffset }
                }
                else -> with(scope) { Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null) }
            }
        ReorderRow(
            entry = entry,
            dragging = dragging,
            rowModifier =
                animate.semantics(mergeDescendants = true) {
                    // Accessibility actions that move the row one place up or down
                    customActions =
                        buildList {
                            // These checks only decide which actions are offered. The lambdas
                            // check again against `idx` and `rows.size`, because the list may have
                            // changed since this composition.
                            if (rowIndex > 0) {
                                add(
                                    CustomAccessibilityAction(up) {
                                        val from = idx
                                        if (from > 0) {
                                            // The row is removed at `from` and put back one place
                                            // earlier. For example, moving from 3 leaves the row
                                            // at index 2.
                                            rows.add(from - 1, rows.removeAt(from))
                                            currentOnOrder.value(rows.map { it.id })
                                            true
                                        } else {
                                            false
                                        }
                                    },
                                )
                            }
                            if (rowIndex < rows.size - 1) {
                                add(
                                    CustomAccessibilityAction(down) {
                                        val from = idx
                                        if (from < rows.size - 1) {
                                            rows.add(from + 1, rows.removeAt(from))
                                            currentOnOrder.value(rows.map { it.id })
                                            true
                                        } else {
                                            false
                                        }
                                    },
                                )
                            }
                        }
                },
            handleModifier =
                Modifier.pointerInput(drag) {
                    // On drag end the final order is reported once. On cancel the state is cleared
                    // without reporting the order.
                    detectDragGestures(
                        onDragStart = {
                            drag.index = idx
                            drag.offset = 0f
                            drag.settling = null
                            haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                        },
                        onDragEnd = {
                            drag.index = null
                            drag.offset = 0f
                            currentOnOrder.value(rows.map { it.id })
                        },
                        onDragCancel = {
                            drag.index = null
                            drag.offset = 0f
                            drag.settling = null
                        },
                        onDrag = { change, delta ->
                            change.consume()
                            val cur = drag.index
                            if (cur != null) {
                                // `offset` builds up the vertical movement since the row's last
                                // swap, and the row is drawn shifted by that amount.
                                drag.offset += delta.y
                                val rowPx = drag.rowHeight
                                // No swaps happen until the row height is known and positive.
                                if (rowPx > 0f) {
                                    // Only one swap can happen per drag event, and only past half
                                    // a row. For example, with `rowHeight` 100 and `offset` 60 at
                                    // index 2 of 5 rows, the row moves to index 3.
                                    if (drag.offset > rowPx / 2f && cur < rows.size - 1) {
                                        val moved = rows.removeAt(cur)
                                        rows.add(cur + 1, moved)
                                        drag.index = cur + 1
                                        // Taking away one row height keeps the row where it is on
                                        // screen. The offset of 60 becomes -40, so the row is
                                        // drawn 40 above its new slot, the same place as 60 below
                                        // its old one.
                                        drag.offset -= rowPx
                                        haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                                    } else if (drag.offset < -rowPx / 2f && cur > 0) {
                                        val moved = rows.removeAt(cur)
                                        rows.add(cur - 1, moved)
                                        drag.index = cur - 1
                                        // This mirrors the downward case. An offset of -60 becomes
                                        // 40 after the row moves one place up.
                                        drag.offset += rowPx
                                        haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                                    }
                                }
                            }
                        },
                    )
                },
        )
    }
}
