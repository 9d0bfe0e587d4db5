/*
 * Shows a list of TOTP entries that can be reordered by dragging a row's handle or through move-up
 * and move-down accessibility actions, and reports each new order as a list of login ids. A local
 * draft list mirrors entries, and the row moves are applied to it in place. A RowDrag object is
 * given the list state, a scope and a callback that moves draft items. This code reads index,
 * offset and before from it and calls start, dragBy, end and edgeSpeed. A drag commits at most
 * once, when it ends or is cancelled, while accessibility moves commit at once.
 */
package com.syrenex

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.syrenex.res.Res
import com.syrenex.res.totp_move_down
import com.syrenex.res.totp_move_up
import com.syrenex.res.totp_reorder_hint
import org.jetbrains.compose.resources.stringResource

/**
 * Shared by the row background and the drag shadow, so the shadow's outline matches the painted
 * row.
 */
private val RowShape = RoundedCornerShape(16.dp)

/** Reorder-mode list: each row carries its logo, name, username and a drag handle to move it with. */
@Composable
fun TotpReorderList(
    entries: List<TotpEntry>,
    onOrder: (List<String>) -> Unit,
) {
    val lazyListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current

    // The live order shown while dragging. Positions move here in real time as the row
    // passes others; the saved order is committed once, on drop.
    val draft = remember { entries.toMutableStateList() }
    // Keyed on two values that are themselves remembered, so one RowDrag lives for the whole list.
    // Its callback removes at from and inserts at to; for [A,B,C,D] with from 0 and to 2, removeAt
    // gives [B,C,D] and add gives [B,C,A,D].
    val drag = remember(lazyListState, coroutineScope) {
        RowDrag(lazyListState, coroutineScope) { from, to -> draft.add(to, draft.removeAt(from)) }
    }
    // Follow the underlying list whenever we're not mid-drag.
    LaunchedEffect(entries) {
        // A change to entries that arrives mid-drag is skipped here, so it cannot overwrite the
        // draft under the dragged row.
        if (drag.index == null) {
            draft.clear()
            draft.addAll(entries)
        }
    }

    // The drag and accessibility lambdas are created inside long-lived pointer and semantics
    // scopes, so they call through this to reach the newest onOrder rather than the one captured
    // at first composition.
    val latestOnOrder by rememberUpdatedState(onOrder)

    // Ids in current draft order; this is both the value sent to onOrder and the snapshot handed
    // to drag.start for later comparison.
    fun ids() = draft.map { it.login.id }

    // Handles both normal end and cancel, so a cancelled drag still keeps the position reached.
    // onOrder fires only if the id list differs from the one taken at drag start, so a drag that
    // ends where it began commits nothing.
    fun dropped() {
        drag.end()
        val after = ids()
        if (after != drag.before) latestOnOrder(after)
    }

    // Move a row directly and commit the new order at once, since there's no drag
    // gesture to finish with.
    fun moveTo(from: Int, to: Int) {
        // Out-of-range targets are ignored, so move up on the first row (to = -1) or move down on
        // the last row does nothing.
        if (from !in draft.indices || to !in draft.indices || from == to) return
        draft.add(to, draft.removeAt(from))
        latestOnOrder(ids())
    }

    val density = LocalDensity.current
    // At density 3, this is a 168 px edge zone and a cap of 36 px scrolled per frame.
    val edgeZonePx = with(density) { 56.dp.toPx() }
    val maxAutoScrollPx = with(density) { 12.dp.toPx() }
    val isDragging = drag.index != null
    // Auto-scroll while the dragged row sits near the top or bottom edge of the list.
    LaunchedEffect(isDragging) {
        // The effect restarts whenever isDragging flips. On the drop it returns at once, which
        // also cancels the scrolling loop started for the drag.
        if (drag.index == null) return@LaunchedEffect
        // The flow emits when the computed speed changes. The inner loop then keeps scrolling by
        // the latest speed, one step per frame through withFrameNanos, until the speed reads zero.
        snapshotFlow { drag.edgeSpeed(edgeZonePx, maxAutoScrollPx) }
            .collect { speed ->
                var current = speed
                while (current != 0f) {
                    lazyListState.scrollBy(current)
                    withFrameNanos { }
                    current = drag.edgeSpeed(edgeZonePx, maxAutoScrollPx)
                }
            }
    }
    val moveUpAction = stringResource(Res.string.totp_move_up)
    val moveDownAction = stringResource(Res.string.totp_move_down)
    // Pad the list past the bottom navigation inset so the last row isn't dropped behind it.
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 24.dp

    Column(modifier = Modifier.fillMaxSize().contentMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            text = stringResource(Res.string.totp_reorder_hint),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 12.dp),
        )
        LazyColumn(
            state = lazyListState,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 4.dp, bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying rows by login id keeps each row's remembered state and pointer input attached
            // to its entry as the draft reorders, so a drag in progress survives its row changing
            // position.
            itemsIndexed(draft, key = { _, entry -> entry.login.id }) { index, entry ->
                val currentIndex by rememberUpdatedState(index)
                // The highlight follows whichever position drag.index names, so it stays on the
                // moved entry only as long as drag.index tracks the moves.
                val dragging = drag.index == index
                // The drag gesture lives on the handle; the row itself carries the
                // move-up / move-down accessibility actions.
                ReorderRow(
                    entry = entry,
                    dragging = dragging,
                    modifier = Modifier
                        .zIndex(if (dragging) 1f else 0f)
                        .graphicsLayer { translationY = if (dragging) drag.offset else 0f }
                        .shadow(if (dragging) 6.dp else 0.dp, RowShape)
                        .semantics {
                            // Each action returns true even when moveTo ignores an out-of-range
                            // move.
                            customActions = listOf(
                                CustomAccessibilityAction(moveUpAction) { moveTo(currentIndex, currentIndex - 1); true },
                                CustomAccessibilityAction(moveDownAction) { moveTo(currentIndex, currentIndex + 1); true },
                            )
                        },
                    handle = Modifier.pointerInput(drag) {
                        detectDragGestures(
                            onDragStart = {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                drag.start(currentIndex, ids())
                            },
                            onDragEnd = { dropped() },
                            onDragCancel = { dropped() },
                            onDrag = { change, amount ->
                                change.consume()
                                drag.dragBy(amount.y)
                            },
                        )
                    },
                )
            }
        }
    }
}

/** One row's content; [handle] goes on the trailing drag handle. */
@Composable
private fun ReorderRow(
    entry: TotpEntry,
    dragging: Boolean,
    modifier: Modifier,
    handle: Modifier,
) {
    val login = entry.login
    val nameColor = MaterialTheme.colorScheme.onSurface
    val usernameColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Rebuilt only when the name, username or theme colours change, not on every drag-driven
    // recomposition.
    val loginLine = remember(login.name, login.username, nameColor, usernameColor) {
        totpLoginLine(login.name, login.username, nameColor, usernameColor)
    }
    Row(
        modifier = modifier.fillMaxWidth()
            .background(if (dragging) MaterialTheme.colorScheme.surfaceContainerHighest else MaterialTheme.colorScheme.surfaceVariant, RowShape)
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarTile(login.name, login.colorKey, login.url)
        Spacer(Modifier.width(14.dp))
        Text(
            loginLine,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // The handle modifier comes first, so its pointer input covers the whole 48 dp box. The
        // row's small end padding leaves this box to supply the trailing space.
        Box(
            modifier = handle.size(48.dp).handCursor(),
            contentAlignment = Alignment.Center,
        ) {
            // Only the cue is visible; its 48 dp hit area is purely a reach target.
            Icon(Icons.Default.DragHandle, contentDescription = null, tint = usernameColor)
        }
    }
}
