/*
 * Generates time-based one-time codes from a stored seed. Text enters through parse, which picks
 * plain otpauth, steam or bare base32 handling, decodes the seed with base32 and builds an
 * immutable key. code then turns the current time step into an 8-byte counter, takes the 31-bit
 * value from truncatedHmac, and renders it either as zero-padded decimal digits or as five
 * characters from the Steam alphabet. normalize reuses parse only as a validity check before
 * producing a stored form.
 */
package com.syrenex.totp

import com.syrenex.sys.ByteSink
import com.syrenex.crypto.Crypto
import com.syrenex.crypto.HmacAlgorithm
import com.syrenex.uriDecode

/**
 * A stored TOTP seed plus its parameters.
 *
 * Accepts three forms:
 *  - a bare base32 seed (spaces/dashes tolerated)
 *  - a full `otpauth://totp/...` URI
 *  - a `steam://` URI (Steam Guard: base32 seed, 30s, 5 chars from its own alphabet)
 */
class TotpKey private constructor(
    private val secret: ByteArray,
    val algorithm: Algorithm,
    val digits: Int,
    val period: Int,
    val issuer: String?,
    val account: String?,
    val steam: Boolean,
) {
    /**
     * Each constant only names the HmacAlgorithm that truncatedHmac passes to Crypto.hmac.
     */
    enum class Algorithm(val hmac: HmacAlgorithm) {
        SHA1(HmacAlgorithm.SHA1), SHA256(HmacAlgorithm.SHA256), SHA512(HmacAlgorithm.SHA512)
    }

    /** The code for the time step containing [nowMillis] (epoch milliseconds). */
    fun code(nowMillis: Long): String {
        // floorDiv keeps the step correct for times before the epoch; for example 59_999 ms with a
        // 30 s period gives 59 / 30 = step 1.
        val step = (nowMillis / 1000).floorDiv(period.toLong())
        val binary = truncatedHmac(secret, step, algorithm)
        if (steam) {
            var value = binary
            val out = StringBuilder()
            repeat(STEAM_LENGTH) {
                // Characters are emitted least significant first, and binary is never negative
                // because truncatedHmac masks the top bit, so the remainder is always a valid
                // index.
                out.append(STEAM_ALPHABET[value % STEAM_ALPHABET.length])
                value /= STEAM_ALPHABET.length
            }
            return out.toString()
        }
        // With 6 digits, 1234 % 1_000_000 = 1234 is padded to "001234"; digits stays within 6..9
        // for non-Steam keys, so the POWERS index is always in range.
        return (binary % POWERS[digits]).toString().padStart(digits, '0')
    }

    /** Whole seconds until the current code rolls over (1..period). */
    fun secondsLeft(nowMillis: Long): Int {
        // mod keeps elapsed in 0..period-1, so the result runs from period down to 1: at 59 s with
        // period 30 it is 1, and at 60 s it is 30.
        val elapsed = (nowMillis / 1000).mod(period.toLong())
        return (period - elapsed).toInt()
    }

    /** The time-step counter for [nowMillis]. */
    fun step(nowMillis: Long): Long = (nowMillis / 1000).floorDiv(period.toLong())

    /** True when both keys derive codes from the same seed. */
    fun sameSecretAs(other: TotpKey): Boolean = secret.contentEquals(other.secret)

    companion object {
        private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        private const val STEAM_ALPHABET = "23456789BCDFGHJKMNPQRTVWXY"
        private const val STEAM_LENGTH = 5
        // Powers of ten up to 10^9, which is the largest that fits in an Int.
        private val POWERS = IntArray(10) { Math.pow(10.0, it.toDouble()).toInt() }

        /** Minimum decoded length accepted for a bare seed. */
        private const val MIN_BARE_BYTES = 10

        /** Parse any supported form, or null when it isn't a usable TOTP seed. */
        fun parse(text: String): TotpKey? {
            val input = text.trim()
            return when {
                // Matching on the scheme prefix ignores case, but anything without a scheme is
                // treated as a bare seed.
                input.isEmpty() -> null
                input.startsWith("otpauth://", ignoreCase = true) -> parseOtpauth(input)
                input.startsWith("steam://", ignoreCase = true) -> {
                    val seed = input.substring("steam://".length)
                    val bytes = base32(seed)
                    if (bytes == null || bytes.isEmpty()) null
                    else TotpKey(bytes, Algorithm.SHA1, STEAM_LENGTH, 30, "Steam", null, steam = true)
                }
                else -> {
                    val bytes = base32(input)
                    // A bare seed must decode to at least 10 bytes, whereas URI forms accept any
                    // non-empty seed.
                    if (bytes == null || bytes.size < MIN_BARE_BYTES) null
                    else TotpKey(bytes, Algorithm.SHA1, 6, 30, null, null, steam = false)
                }
            }
        }

        /** The canonical form of [text], or null when it is not a seed. */
        fun normalize(text: String): String? {
            val trimmed = text.trim()
            // Parsing is used only to reject invalid input; URIs are returned as given, while bare
            // seeds lose spaces and dashes and are uppercased, with any '=' padding kept.
            parse(trimmed) ?: return null
            return if (trimmed.contains("://")) {
                trimmed
            } else {
                trimmed.filterNot { it.isWhitespace() || it == '-' }.uppercase()
            }
        }

        private fun parseOtpauth(uri: String): TotpKey? {
            val body = uri.substring("otpauth://".length)
            // The text between the scheme and the first slash is the otpauth type.
            val host = body.substringBefore('/')
            // Only the totp type is accepted.
            if (!host.equals("totp", ignoreCase = true)) return null
            val path = body.substringAfter('/', "")
            val label = uriDecode(path.substringBefore('?')).trim()
            val query = path.substringAfter('?', "")
            // Keys are decoded and lowercased, and values are decoded and trimmed; with duplicate
            // keys the last one wins, and a pair without '=' maps to an empty value.
            val params = query.split('&').filter { it.isNotEmpty() }.associate { pair ->
                uriDecode(pair.substringBefore('=')).lowercase() to
                    uriDecode(pair.substringAfter('=', "")).trim()
            }

            val seed = params["secret"] ?: return null
            val secret = base32(seed)
            if (secret == null || secret.isEmpty()) return null

            // Dashes are removed, so "SHA-256" is accepted, and an empty value falls back to SHA1.
            val algorithm = when (params["algorithm"]?.uppercase()?.replace("-", "")) {
                null, "", "SHA1" -> Algorithm.SHA1
                "SHA256" -> Algorithm.SHA256
                "SHA512" -> Algorithm.SHA512
                else -> return null // any other algorithm is unsupported
            }
            val steam = params["encoder"].equals("steam", ignoreCase = true)
            // Steam ignores any digits parameter and always codes 5 positions.
            val digits = params["digits"]?.takeIf { it.isNotEmpty() }
                ?.let { it.toIntOrNull() ?: return null } ?: 6
            // A non-numeric digits value is rejected even for Steam keys, but only non-Steam keys
            // are range-checked.
            if (!steam && digits !in 6..9) return null
            val period = params["period"]?.takeIf { it.isNotEmpty() }
                ?.let { it.toIntOrNull() ?: return null } ?: 30
            if (period !in 5..600) return null

            // A label such as "Example:user" gives issuer "Example" and account "user"; a
            // non-empty issuer parameter overrides the label's issuer.
            val labelIssuer = if (':' in label) label.substringBefore(':').trim().ifEmpty { null } else null
            val account = (if (':' in label) label.substringAfter(':') else label)
                .trim().ifEmpty { null }
            val issuer = params["issuer"]?.takeIf { it.isNotEmpty() } ?: labelIssuer
            return TotpKey(
                secret, algorithm,
                if (steam) STEAM_LENGTH else digits,
                period, issuer, account, steam,
            )
        }

        internal fun base32(text: String): ByteArray? {
            val cleaned = text.filterNot { it.isWhitespace() || it == '-' }
                .trimEnd('=').uppercase()
            if (cleaned.isEmpty()) return null
            // The sink is sized to floor(chars * 5 / 8), which is exactly how many whole bytes the
            // loop writes.
            val out = ByteSink(cleaned.length * 5 / 8)
            var buffer = 0
            var bits = 0
            for (char in cleaned) {
                val value = BASE32.indexOf(char)
                if (value < 0) return null
                // Each character adds 5 bits, and one byte is emitted whenever 8 or more are
                // buffered. For example, "MY" holds 10 bits, gives one byte and drops the 2
                // leftover bits.
                buffer = (buffer shl 5) or value
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.write((buffer shr bits) and 0xFF)
                    // Only the bits not yet written are kept, so the buffer never holds more than
                    // 12 bits.
                    buffer = buffer and ((1 shl bits) - 1)
                }
            }
            return out.toByteArray()
        }

        internal fun base32Encode(bytes: ByteArray): String {
            val out = StringBuilder()
            var buffer = 0
            var bits = 0
            for (byte in bytes) {
                buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
                bits += 8
                while (bits >= 5) {
                    bits -= 5
                    out.append(BASE32[(buffer shr bits) and 0x1F])
                }
            }
            // Leftover bits are shifted left to fill a final character, and no '=' padding is
            // appended.
            if (bits > 0) out.append(BASE32[(buffer shl (5 - bits)) and 0x1F])
            return out.toString()
        }

        /** RFC 4226 §5.3 dynamic truncation, 31-bit result. */
        internal fun truncatedHmac(secret: ByteArray, counter: Long, algorithm: Algorithm): Int {
            // The counter is written big-endian, most significant byte first.
            val challenge = ByteArray(8) { (counter ushr (56 - 8 * it)).toByte() }
            val hmac = Crypto.hmac(algorithm.hmac, secret, challenge)
            // The low nibble of the last byte picks an offset of 0..15, so the four bytes read
            // never go beyond index 18, which is within even the 20-byte SHA1 output.
            val offset = hmac[hmac.size - 1].toInt() and 0x0F
            return ((hmac[offset].toInt() and 0x7F) shl 24) or
                ((hmac[offset + 1].toInt() and 0xFF) shl 16) or
                ((hmac[offset + 2].toInt() and 0xFF) shl 8) or
                (hmac[offset + 3].toInt() and 0xFF)
        }
    }
}
