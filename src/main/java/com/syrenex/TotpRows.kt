/*
 * Adds one lazy-list item per entry, keyed by login id. Each item draws a code row at the shared
 * time value and, after every row except the last, a faint inset divider.
 */
package com.syrenex

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One code row per entry, with a faint divider between consecutive rows. */
internal fun LazyListScope.totpRows(entries: List<TotpEntry>, now: Long) = itemsIndexed(
    entries,
    key = { _, entry -> entry.login.id },
) { index, entry ->
    TotpCodeRow(entry, now)
    // Comparing against lastIndex leaves the bottom row without a divider, so a single entry gets
    // none.
    if (index < entries.lastIndex) {
        HorizontalDivider(
            modifier = Modifier.padding(start = 66.dp),
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.20f),
        )
    }
}
