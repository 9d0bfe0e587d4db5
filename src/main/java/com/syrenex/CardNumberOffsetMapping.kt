/*
 * Moves the cursor between raw digits and their grouped display.
 */
package com.syrenex

import androidx.compose.ui.text.input.OffsetMapping

/** Card number: a separator after every fourth digit. */
internal class CardNumberOffsetMapping : OffsetMapping {
    /**
     * Raw offset 4 stays 4, before the separator; raw 5 becomes 6.
     */
    override fun originalToTransformed(offset: Int): Int = offset + (offset - 1).coerceAtLeast(0) / 4
    override fun transformedToOriginal(offset: Int): Int = offset - offset / 5
}
