package com.syrenex

/** The character sets and length a generated password should draw from. */
data class PasswordOptions(
    val length: Int = PASSWORD_DEFAULT_LENGTH,
    val upper: Boolean = true,
    val lower: Boolean = true,
    val digits: Boolean = true,
    val symbols: Boolean = true,
    val avoidSimilar: Boolean = false,
) {
    /** True when at least one character set is enabled and a password can be built at all. */
    fun anyEnabled(): Boolean = upper || lower || digits || symbols
}
