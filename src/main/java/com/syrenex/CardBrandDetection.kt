/*
 * Finds a card brand by testing the number's digits against fixed prefixes in order, with prefixIn
 * handling numeric ranges of leading digits.
 */
package com.syrenex

/**
 * Pure BIN-prefix detection on the digits of [number]; non-digits are
 * ignored. No Luhn checksum is checked.
 */
fun detectCardBrand(number: String?): CardBrand {
    val digits = (number ?: "").filter { it.isDigit() }
    if (digits.isEmpty()) return CardBrand.UNKNOWN
    // The first matching branch wins, e.g. "4111 1111" filters to 41111111 and returns VISA at
    // once.
    return when {
        // Visa: 4xxxxx
        digits.startsWith("4") -> CardBrand.VISA
        // Mastercard: 51–55xxxx or 2221–2720xxxx
        digits.prefixIn(51, 55) || digits.prefixIn(2221, 2720) -> CardBrand.MASTERCARD
        // Amex: 34xxxx or 37xxxx
        digits.startsWith("34") || digits.startsWith("37") -> CardBrand.AMEX
        // Discover: 6011xx, 65xxxx, 644–649xxx
        digits.startsWith("6011") || digits.startsWith("65") ||
            digits.prefixIn(644, 649) -> CardBrand.DISCOVER
        // JCB: 3528xxxx – 3589xxxx
        digits.prefixIn(3528, 3589) -> CardBrand.JCB
        // Diners Club: 300–305 / 36xxxx / 38xxxx / 39xxxx
        digits.prefixIn(300, 305) || digits.startsWith("36") ||
            digits.startsWith("38") || digits.startsWith("39") -> CardBrand.DINERS
        // UnionPay: 62xxxx
        digits.startsWith("62") -> CardBrand.UNIONPAY
        else -> CardBrand.UNKNOWN
    }
}

private fun String.prefixIn(
    start: Int,
    end: Int,
): Boolean {
    // Reads as many leading digits as end has, e.g. for 2221..2720 the head of "2500123" is 2500,
    // in range; shorter input gives false.
    val width = end.toString().length
    val head = take(width)
    if (head.length < width) return false
    val n = head.toIntOrNull() ?: return false
    return n in start..end
}
