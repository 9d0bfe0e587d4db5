/*
 * Measures the pill's title and count labels with a TextMeasurer and adds the fixed padding, icon
 * and gap sizes to get the width each TotpPillForm needs.
 */
package com.syrenex

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * The pill's labels, measured.
 */
data class TotpPillTexts(val title: String, val count: String) {

    /**
     * The width this control wants in [form], at [density].
     */
    fun width(measurer: TextMeasurer, typography: Typography, density: Density, form: TotpPillForm): Dp {
        if (form == TotpPillForm.Icon) return TotpPillPad + TotpPillIcon + TotpPillPad

        val title = measurer.measure(title, typography.titleSmall, softWrap = false, maxLines = 1).size.width
        val count = if (form == TotpPillForm.Full) {
            measurer.measure(count, totpCountStyle(typography), softWrap = false, maxLines = 1).size.width
        } else 0

        // Only the wider label's pixel width is added, converted to dp at density. In Name form
        // count is 0, so the title alone decides.
        return TotpPillPad + TotpPillIcon + TotpPillGap + with(density) { maxOf(title, count).toDp() } + TotpPillEnd
    }
}
