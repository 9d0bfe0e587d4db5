/*
 * Lists the brands that detectCardBrand can return, each with a display name; UNKNOWN has an empty
 * one.
 */
package com.syrenex

/**
 * Card brand detected from the leading digits of a card number.
 * [UNKNOWN] is used when no brand matches; its display name is empty.
 */
enum class CardBrand(
    val displayName: String,
) {
    VISA("Visa"),
    MASTERCARD("Mastercard"),
    AMEX("American Express"),
    DISCOVER("Discover"),
    DINERS("Diners Club"),
    JCB("JCB"),
    UNIONPAY("UnionPay"),
    UNKNOWN(""),
}
