/*
 * Holds the result of form parsing as lists of node indices grouped by role, plus flags saying how
 * specifically the username and code fields were identified. The derived lists are rebuilt by
 * concatenation on every access, so an index listed under two roles appears twice in all.
 */
package com.syrenex.autofill

/** Node indices grouped by the field they fill. */
data class ParsedForm(
    val usernames: List<Int>,
    val passwords: List<Int>,
    val newPasswords: List<Int>,
    /** True when **only** a username was found. */
    val usernameOnly: Boolean = false,
    /** A field is labelled username/email specifically, as opposed to a bare
     *  `text` field that only looks username-shaped. */
    val usernameDeclared: Boolean = false,
    /** One-time code fields. */
    val codes: List<Int> = emptyList(),
    /** The [codes] are `one-time-code` fields specifically, not the broader
     *  code-named token a generic `<input type="text">` falls back to. */
    val codesDeclared: Boolean = false,
) {
    /**
     * Only the four index lists count here; the Boolean flags are ignored.
     */
    fun isEmpty() = usernames.isEmpty() && passwords.isEmpty() && newPasswords.isEmpty() && codes.isEmpty()

    /** Anything that holds a password. */
    val allPasswords: List<Int> get() = passwords + newPasswords

    /** Everything the parser fills. */
    val all: List<Int> get() = usernames + passwords + newPasswords + codes

    /** Only code fields were found. */
    val codeOnly: Boolean get() = codes.isNotEmpty() && !usernames.any() && !passwords.any() && !newPasswords.any()
}
