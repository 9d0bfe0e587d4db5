/*
 * Holds flags saying whether a password or code exists, never the secrets themselves.
 */
package com.syrenex.autofill

/** A vault login the autofill engine can fill from, as a flat snapshot without secrets. */
data class FillIdentity(
    val domain: String,
    val username: String,
    val loginId: String,
    val password: Boolean,
    val code: Boolean,
    val favorite: Boolean,
) {
    /**
     * Falls back to the domain when the username is empty or only whitespace.
     */
    val codeLabel: String get() = username.ifBlank { domain }
}
