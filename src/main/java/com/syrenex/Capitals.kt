/*
 * Uppercases text for a locale and removes the Greek accent and breathing marks listed below when
 * they follow a Greek letter, keeping them after other scripts.
 */
package com.syrenex

import com.syrenex.sys.composed
import com.syrenex.sys.decomposed
import com.syrenex.sys.uppercaseIn
import java.util.Locale

/**
 * Combining marks that are dropped from Greek letters when the text
 * is written in capitals.
 */
private val GreekAccentsDroppedInCapitals =
    setOf(
        '\u0301', // COMBINING ACUTE ACCENT
        '\u0300', // COMBINING GRAVE ACCENT
        '\u0342', // COMBINING GREEK PERISPOMENI
        '\u0313', // COMBINING COMMA ABOVE (smooth breathing)
        '\u0314', // COMBINING REVERSED COMMA ABOVE (rough breathing)
    )

fun String.toCapitals(locale: Locale): String {
    // The loop checks marks one char at a time, so it relies on accents being separate combining
    // chars here.
    val upper = decomposed(uppercaseIn(this, locale))
    val out = StringBuilder(upper.length)
    var afterGreek = false
    for (ch in upper) {
        // A mark takes the Greek flag of the last base char, so acute after capital alpha is
        // dropped but kept after Latin E.
        if (ch.category != CharCategory.NON_SPACING_MARK) {
            // Greek and Coptic, or Greek Extended
            afterGreek = ch in '\u0370' until '\u0400' || ch in '\u1f00' until '\u2000'
        } else if (afterGreek && ch in GreekAccentsDroppedInCapitals) {
            // Drop the combining mark.
            continue
        }
        out.append(ch)
    }
    return composed(out.toString())
}
