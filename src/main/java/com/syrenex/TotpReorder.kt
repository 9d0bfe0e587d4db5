/*
 * Shows a list of TOTP entries that can be reordered by dragging a row's handle or through move-up
 * and move-down accessibility actions, and reports each new order as a list of login ids. A local
 * draft list mirrors entries, and the row moves are applied to it in place. A RowDrag object is
 * given the list state, a scope and a callback that moves draft items; each row is drawn by
 * TotpReorderListItem, whose gesture and accessibility handlers end in dropped and moveTo. A drag
 * commits at most once, when it ends or is cancelled, while accessibility moves commit at once.
 */
package com.syrenex

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.totp_move_down
import com.syrenex.res.totp_move_up
import com.syrenex.res.totp_reorder_hint
import org.jetbrains.compose.resources.stringResource

/**
 * Shared by the row background and the drag shadow, so the shadow's outline matches the painted
 * row.
 */
internal val RowShape = RoundedCornerShape(16.dp)

/** The login ids of [rows], in their current order. */
internal fun ids(rows: List<TotpEntry>): List<String> = rows.map { it.login.id }

/**
 * Ends a drag, released or cancelled, so a cancelled drag still keeps the position reached.
 * The order is reported only if the ids differ from the ones taken at drag start, so a drag that
 * ends where it began commits nothing.
 */
internal fun dropped(drag: RowDrag, rows: SnapshotStateList<TotpEntry>, onOrder: State<(List<String>) -> Unit>) {
    drag.end()
    val after = ids(rows)
    if (after != drag.before) onOrder.value(after)
}

/**
 * Moves a row directly and commits the new order at once, since there's no drag gesture to finish
 * with. Out-of-range targets are ignored, so move up on the first row (to = -1) or move down on the
 * last row does nothing.
 */
internal fun moveTo(rows: SnapshotStateList<TotpEntry>, onOrder: State<(List<String>) -> Unit>, from: Int, to: Int) {
    if (from !in rows.indices || to !in rows.indices || from == to) return
    rows.add(to, rows.removeAt(from))
    onOrder.value(ids(rows))
}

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

    // The drag and accessibility handlers live in long-lived pointer and semantics scopes, so they
    // read this to reach the newest onOrder rather than the one captured at first composition.
    val latestOnOrder = rememberUpdatedState(onOrder)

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
        snapshotFlow { drag.edgeSpeed(edgeZonePx, maxAutoScrollPx) }
            .collect(EdgeScrollCollector(lazyListState, drag, edgeZonePx, maxAutoScrollPx))
    }
    val moveUpAction = stringResource(Res.string.totp_move_up)
    val moveDownAction = stringResource(Res.string.totp_move_down)
    val item = remember(drag, moveUpAction, moveDownAction, haptics) {
        TotpReorderListItem(draft, drag, moveUpAction, latestOnOrder, moveDownAction, haptics, draft)
    }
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
            items(draft.size, key = { draft[it].login.id }) { index -> item(this, index) }
        }
    }
}

/** One row's content; [handle] goes on the trailing drag handle. */
@Composable
internal fun ReorderRow(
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
