/*
 * Turns a drag gesture into list reorders: start records where the touched row sat, drag and
 * follow turn accumulated pointer movement into swaps reported through onMove, and end hands the
 * leftover shift to settle. Every position comes from the list's visible layout info, so while the
 * dragged row is scrolled out of view nothing moves or swaps.
 */
package com.syrenex

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drives drag-to-reorder in a lazy list. Tracks the dragged row's [delta] and
 * the row it currently [index]es; whenever the dragged row's center crosses a
 * neighbour, [onMove] is asked to swap them.
 */
internal class RowDrag(
    private val list: LazyListState,
    private val scope: CoroutineScope,
    private val onMove: (from: Int, to: Int) -> Unit,
) {
    /**
     * Null when no drag is running; it is updated after each swap so it keeps pointing at the
     * dragged item.
     */
    var index: Int? by mutableStateOf(null)
        private set
    var before: List<String> = emptyList()
    private var delta by mutableFloatStateOf(0f)
    private var startOffset by mutableIntStateOf(0)

    /** Index still driven by [settle] after dropping. */
    var settling: Int? by mutableStateOf(null)
        private set

    /**
     * Glides the dropped row from its offset at drop time back to 0 instead of
     * snapping it into its slot.
     */
    val settle = Animatable(0f)

    /**
     * Null once the dragged item leaves the visible items, which makes offset 0 and turns follow
     * and edgeSpeed into no-ops.
     */
    private val row: LazyListItemInfo?
        get() = list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }

    /**
     * Shift from the row's current slot; for example, start 100, delta +60 and a row now laid out
     * at 150 gives 10.
     */
    val offset: Float
        get() = row?.let { startOffset + delta - it.offset } ?: 0f

    /** Begins a drag on the visible row at [at]. */
    fun start(at: Int) {
        // A row that is not visible starts nothing and leaves state unchanged.
        val item = list.layoutInfo.visibleItemsInfo.firstOrNull { it.index == at } ?: return
        index = at
        startOffset = item.offset
        delta = 0f
    }

    /**
     * Pointer moved by [dy]. Accumulates the delta, then swaps with the row
     * the dragged row's *center* now overlaps.
     */
    fun drag(dy: Float) {
        delta += dy
        follow()
    }

    /**
     * Swaps the dragged row with the visible row its *center* now overlaps,
     * if any.
     */
    fun follow() {
        val current = row ?: return
        // Works out to startOffset + delta + size/2, since offset already subtracts the row's
        // layout offset; a center on either edge of another row counts as overlap.
        val center = current.offset + offset + current.size / 2f
        val over = list.layoutInfo.visibleItemsInfo.firstOrNull {
            it.index != current.index &&
                center >= it.offset && center <= it.offset + it.size
        } ?: return
        val offscreen = current.index == list.firstVisibleItemIndex ||
            over.index == list.firstVisibleItemIndex
        if (offscreen) {
            // Hold the scroll position when the first visible row takes part in the swap.
            val index = list.firstVisibleItemIndex
            val px = list.firstVisibleItemScrollOffset
            scope.launch { list.scrollToItem(index, px) }
        }
        onMove(current.index, over.index)
        // Follow the dragged row to its new index; `offset` is measured against it.
        index = over.index
    }

    /** Auto-scroll speed from -[max] to [max], by how far the row reaches into a viewport edge [zone]. */
    fun edgeSpeed(zone: Float, max: Float): Float {
        val item = row ?: return 0f
        val top = item.offset + offset
        val bottom = top + item.size
        val start = list.layoutInfo.viewportStartOffset.toFloat()
        val end = list.layoutInfo.viewportEndOffset.toFloat()
        return when {
            // With zone 100, max 20, viewport start 0 and top 40, the speed is -20 * 0.6 = -12; a
            // top above the start clamps to -max, and the top edge wins when both edges apply.
            top < start + zone -> -max * ((start + zone - top) / zone).coerceIn(0f, 1f)
            bottom > end - zone -> max * ((bottom - (end - zone)) / zone).coerceIn(0f, 1f)
            else -> 0f
        }
    }

    /** Ends the drag, sliding the row from its spot into place. */
    fun end() {
        index?.let { landed ->
            settling = landed
            // Read before index is cleared below, because offset depends on looking up the dragged
            // row.
            val from = offset
            scope.launch {
                settle.snapTo(from)
                // Runs after end has returned; settling stays set until the spring comes within
                // 1px of 0.
                settle.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = 1f))
                settling = null
            }
        }
        index = null
        delta = 0f
        startOffset = 0
    }
}
