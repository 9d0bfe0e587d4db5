/*
 * Forwards each drag movement to the row drag, using only its vertical part.
 */
package com.syrenex

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragMove(
    private val drag: RowDrag,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Offset) {
        // Consuming the change keeps other pointer handlers from also acting on this movement.
        change.consume()
        drag.drag(amount.y)
    }
}
