package com.syrenex.totp

import com.syrenex.sys.decodeBase64
import com.syrenex.uriDecode
import com.syrenex.uriEncode

/**
 * Import reader for Google Authenticator's export QR
 * (`otpauth-migration://offline?data=…`). The payload is base64 (URL-safe or
 * standard) holding a `MigrationPayload` protobuf, read by a hand-rolled
 * decoder. Only time-based entries are kept - they become ordinary
 * `otpauth://` keys routed through [TotpKey.parse].
 */
object AuthenticatorExport {

    private const val PREFIX = "otpauth-migration://"
    /** Upper bound on the batch count and batch index of one transfer. */
    private const val MAX_BATCHES = 1000

    // Protobuf wire types.
    private const val VARINT = 0
    private const val I64 = 1
    private const val LEN = 2
    private const val I32 = 5

    /** True when [text] looks like an export QR. */
    fun looksLikeExport(text: String): Boolean = text.trim().startsWith(PREFIX, ignoreCase = true)

    fun parse(text: String): ExportBatch? {
        val t = text.trim()
        if (!looksLikeExport(t)) return null
        // The data parameter name is matched case-insensitively and the first match wins; a
        // missing query or parameter returns null.
        val data = t.substringAfter('?', "").split('&')
            .firstOrNull { it.substringBefore('=').equals("data", ignoreCase = true) }
            ?.substringAfter('=', "") ?: return null
        // The value is URI-decoded before base64 so percent-escapes are resolved first.
        val bytes = base64(uriDecode(data)) ?: return null
        return try { payload(Proto(bytes)) } catch (e: RuntimeException) { null }
    }

    private fun base64(text: String): ByteArray? {
        // Line breaks are dropped and spaces are read as '+'. URL-safe '-' and '_' become '+' and
        // '/', and any padding is stripped so it can be rebuilt uniformly.
        val clean = text.filterNot { it == '\n' || it == '\r' }.trim()
            .replace(' ', '+').replace('-', '+').replace('_', '/').trimEnd('=')
        if (clean.isEmpty()) return null
        return try {
            // Padding is restored to a multiple of four: a 10-character body gets (4 - 2) % 4 = 2
            // '=' signs, and a 12-character one gets none.
            decodeBase64(clean + "=".repeat((4 - clean.length % 4) % 4))
        } catch (e: IllegalArgumentException) { null }
    }

    private fun payload(proto: Proto): ExportBatch? {
        val keys = ArrayList<ExportedKey>()
        var index = 0
        // These defaults describe a single-batch transfer when the size and index fields are
        // absent.
        var size = 1
        var id = 0L
        while (proto.more()) {
            val (field, wire) = proto.tag()
            when {
                field == 1 && wire == LEN -> keys += account(Proto(proto.bytes()))
                field == 3 && wire == VARINT -> size = proto.varint().toInt()
                field == 4 && wire == VARINT -> index = proto.varint().toInt()
                field == 5 && wire == VARINT -> id = proto.varint()
                else -> proto.skip(wire)
            }
        }
        // A payload with no account entries is not treated as an export.
        if (keys.isEmpty()) return null
        // The index is clamped to 0..999 and the size is raised to at least index + 1, so index <
        // size always holds; for example, index 7 with size 3 becomes size 8.
        val clampedIndex = index.coerceIn(0, MAX_BATCHES - 1)
        return ExportBatch(
            keys, clampedIndex, size.coerceIn(clampedIndex + 1, MAX_BATCHES), id,
        )
    }

    private fun account(proto: Proto): ExportedKey {
        var secret = ByteArray(0)
        var name = ""
        var issuer = ""
        var algorithm = 0
        var digits = 0
        var type = 0
        while (proto.more()) {
            val (field, wire) = proto.tag()
            when {
                field == 1 && wire == LEN -> secret = proto.bytes()
                field == 2 && wire == LEN -> name = proto.bytes().decodeToString().trim()
                field == 3 && wire == LEN -> issuer = proto.bytes().decodeToString().trim()
                field == 4 && wire == VARINT -> algorithm = proto.varint().toInt()
                field == 5 && wire == VARINT -> digits = proto.varint().toInt()
                field == 6 && wire == VARINT -> type = proto.varint().toInt()
                else -> proto.skip(wire)
            }
        }
        // Names may carry the issuer as an "Issuer:name" prefix; the issuer
        // field is optional.
        val prefixed = issuer.isEmpty() && name.contains(':')
        // Name "Acme:bob" with no issuer gives issuer "Acme" and account "bob". Name "acme:bob"
        // with issuer "Acme" drops the repeated prefix case-insensitively, keeping "bob".
        val account = when {
            prefixed -> name.substringAfter(':').trim()
            issuer.isNotEmpty() && name.startsWith("$issuer:", ignoreCase = true) ->
                name.substring(issuer.length + 1).trim()
            else -> name
        }
        // The name's prefix becomes the issuer only when the issuer field was empty.
        if (prefixed) issuer = name.substringBefore(':').trim()

        // Map the payload's algorithm and digit enums; unknown values and
        // non-time-based types yield no link.
        val algoName = when (algorithm) { 0, 1 -> "SHA1"; 2 -> "SHA256"; 3 -> "SHA512"; else -> null }
        val digitCount = when (digits) { 0, 1 -> 6; 2 -> 8; else -> null }
        val link = when {
            secret.isEmpty() || algoName == null || digitCount == null -> null
            // Only type values 0 and 2 produce a link, and both are written as totp links.
            type == 0 || type == 2 -> link(issuer, account, secret, algoName, digitCount)
            else -> null
        }
        return ExportedKey(issuer, account, link)
    }

    private fun link(
        issuer: String, name: String, secret: ByteArray, algo: String, digits: Int,
    ): String = buildString {
        append("otpauth://totp/")
        if (issuer.isNotEmpty())
            // Colons in the issuer become spaces in the label so that the single ':' after it
            // stays the issuer/account separator; the issuer parameter keeps the original text.
            append(uriEncode(issuer.replace(':', ' '))).append(':')
        append(uriEncode(name))
        // The raw secret bytes are re-encoded as base32 for the secret parameter.
        append("?secret=").append(TotpKey.base32Encode(secret))
        if (issuer.isNotEmpty()) append("&issuer=").append(uriEncode(issuer))
        // Algorithm and digits are added only when they differ from SHA1 and 6.
        if (algo != "SHA1") append("&algorithm=").append(algo)
        if (digits != 6) append("&digits=").append(digits)
    }

    /** Minimal protobuf wire-format reader: varints, length-delimited fields,
     *  and skipping - all this one message needs. */
    private class Proto(private val bytes: ByteArray) {
        private var at = 0

        fun more() = at < bytes.size

        /**
         * Little-endian base-128: each byte adds its low seven bits, and a clear high bit ends the
         * value, so 0x96 0x01 gives 0x16 + (1 shl 7) = 150. The shift limit caps a value at ten
         * bytes, and running off the buffer throws.
         */
        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                require(at < bytes.size && shift < 64)
                val b = bytes[at++].toInt()
                result = result or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        fun tag(): Pair<Int, Int> {
            val t = varint()
            // The field number is the tag shifted right by three and must be at least 1 and fit an
            // Int; the low three bits are the wire type.
            require(t ushr 3 in 1..Int.MAX_VALUE)
            return (t ushr 3).toInt() to (t and 7).toInt()
        }

        fun bytes(): ByteArray {
            val length = varint()
            // The declared length must fit in the bytes left, so a truncated or oversized field
            // throws instead of reading past the end.
            require(length in 0..(bytes.size - at).toLong())
            return bytes.copyOfRange(at, at + length.toInt()).also { at += length.toInt() }
        }

        /**
         * Fields the callers don't read are skipped by wire type; any other wire type, such as a
         * group marker, throws and ends the parse.
         */
        fun skip(wire: Int) {
            when (wire) {
                VARINT -> varint()
                I64 -> advance(8)
                LEN -> bytes()
                I32 -> advance(4)
                else -> throw IllegalArgumentException("wire type $wire")
            }
        }

        private fun advance(count: Int) {
            // Fixed 8- and 4-byte fields are bounds-checked the same way.
            require(count <= bytes.size - at)
            at += count
        }
    }
}
