/*
 * Shifts cursor positions past the inserted slash by one.
 */
package com.syrenex

import androidx.compose.ui.text.input.OffsetMapping

/** Expiry: entered as MMYY, displayed as MM/YY — a slash is inserted after the second digit. */
internal class ExpiryOffsetMapping : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int = if (offset <= 2) offset else offset + 1
    /**
     * Display offset 3, just past the slash, maps back to raw 2.
     */
    override fun transformedToOriginal(offset: Int): Int = if (offset <= 2) offset else offset - 1
}
