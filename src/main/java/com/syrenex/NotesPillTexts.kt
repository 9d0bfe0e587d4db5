/*
 * Builds a pill button's two-line label and the width that fits it. width measures the title and
 * the same secondary line that line returns, so the pill matches the text shown.
 */
package com.syrenex

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The home pills' geometry, shared by the Notes pill and its Codes twin. */
internal val NotesPillHeight = 56.dp
/** Padding before the badge. */
internal val NotesPillStart = 8.dp
/** The round badge that holds the pill's icon. */
internal val NotesPillIcon = 40.dp
/** Space between the badge and the text column. */
internal val NotesPillGap = 10.dp
/** Padding after the text column. */
internal val NotesPillEnd = 18.dp
/** The reminder bell before the secondary line, with its spacing. */
internal val NotesPillBell = 18.dp

/**
 * The pill-button label: the note title on top, and a smaller secondary line below
 * (the count and/or the reminder). With both shown, the secondary line reads
 * "count · reminder".
 */
data class NotesPillTexts(val title: String, val count: String, val reminder: String?) {
    /**
     * Without a reminder, the count is always shown, whatever withCount says.
     */
    fun line(withCount: Boolean): String = if (reminder == null) count
    else if (withCount) "$count · $reminder"
    else reminder

    /**
     * The minimum pill width that keeps the title and the secondary line each on one row.
     */
    fun width(measurer: TextMeasurer, typography: Typography, density: Density, withCount: Boolean): Dp {
        val titleW = measurer.measure(title, typography.titleMedium, softWrap = false, maxLines = 1).size.width
        val lineW = measurer.measure(line(withCount), typography.bodySmall, softWrap = false, maxLines = 1).size.width
        return with(density) {
            // Fixed start, icon, gap and end widths are added to the wider row, and the bell width
            // counts only when a reminder is shown.
            NotesPillStart + NotesPillIcon + NotesPillGap + NotesPillEnd +
                maxOf(titleW.toDp(), lineW.toDp() + (if (reminder != null) NotesPillBell else 0.dp))
        }
    }
}
