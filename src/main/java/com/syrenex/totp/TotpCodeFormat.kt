/*
 * Formats codes for display by adding a single space.
 */
package com.syrenex.totp

/** Splits an all-digit code of six or more characters into two halves for readability; anything else is returned unchanged. */
fun formatTotpCode(code: String): String {
    if (code.length >= 6 && code.all { it.isDigit() }) {
        // "123456" becomes "123 456", while the 7-digit "1234567" becomes "123 4567".
        val mid = code.length / 2
        return code.substring(0, mid) + " " + code.substring(mid)
    }
    return code
}
