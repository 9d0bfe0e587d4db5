/*
 * Drives edge auto-scroll during a row drag: each emitted speed starts a per-frame loop that
 * scrolls the list, moves the drag along, and recomputes the speed.
 */
package com.syrenex

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls the list each frame at the edge speed, repositioning the drag as items flow under the finger. */
internal class EdgeScrollCollector(
    private val list: LazyListState,
    private val drag: RowDrag,
    private val zone: Float,
    private val maxSpeed: Float,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        var speed = value
        while (speed != 0f) {
            // Waiting for a frame limits the loop to one scroll step per frame.
            withFrameNanos {}
            val consumed = list.scrollBy(speed)
            // Zero consumed means the list is at an end, so the loop stops even though the speed
            // is not zero.
            if (consumed == 0f) break
            drag.follow()
            speed = drag.edgeSpeed(zone, maxSpeed)
        }
    }
}
