/*
 * Holds one parsed account and eagerly parses its link, if any, into a TotpKey.
 */
package com.syrenex.totp

/** One account parsed out of an export payload; [link] is null when the
 *  entry cannot be imported (no secret, or unsupported algorithm, digits or type). */
class ExportedKey(val issuer: String, val account: String, val link: String?) {
    val key: TotpKey? = link?.let { TotpKey.parse(it) }
}
