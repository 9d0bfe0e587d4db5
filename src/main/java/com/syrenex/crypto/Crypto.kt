/*
 * Checks each primitive's arguments and then forwards the work to the CryptoEngine held in engine,
 * so a bad length, range or format is thrown here as a java.security or javax.crypto exception
 * before the engine runs. Every call reads engine as it runs, so once use() swaps it, the next
 * call goes to the new engine. CBC unpadding, the bias-free nextInt and the constant-time
 * comparison are computed here rather than by the engine.
 */
package com.syrenex.crypto

import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

/**
 * The vault's cryptographic surface: seal, open, derive, agree, draw.
 * Arguments are checked here; the work itself is done by the [engine]
 * behind it, which [use] can replace.
 */
object Crypto {

    /** The engine behind the surface. */
    @Volatile
    var engine: CryptoEngine = defaultCryptoEngine()
        private set

    /** Put a different engine behind the same surface. */
    fun use(engine: CryptoEngine) {
        this.engine = engine
    }

    // ── Randomness ───────────────────────────────────────────────────────

    /** `size` random bytes. Every key, every nonce, every salt starts here. */
    fun randomBytes(size: Int): ByteArray =
        ByteArray(size).also { if (size > 0) engine.random(it) }

    /** A uniform random integer in `[0, bound)` — rejection sampling, no modulo bias. */
    fun nextInt(bound: Int): Int {
        require(bound > 0) { "bound must be positive" }
        // Largest multiple of bound not above 2^31, computed in Long because 2^31 overflows Int;
        // for bound = 3 it is 715827882 × 3 = 2147483646, so draws 2147483646 and 2147483647 are
        // rejected and each residue keeps exactly 715827882 values.
        val limit = (Int.MAX_VALUE.toLong() + 1) / bound * bound
        val bytes = ByteArray(4)
        var r: Long
        do {
            // Each retry draws four fresh bytes; limit is always above 2^30, so a draw is rejected
            // with probability below one half.
            engine.random(bytes)
            // 31 random bits: the top bit of the first byte is dropped.
            r = ((bytes[0].toLong() and 0x7f) shl 24) or
                ((bytes[1].toLong() and 0xff) shl 16) or
                ((bytes[2].toLong() and 0xff) shl 8) or
                (bytes[3].toLong() and 0xff)
        } while (r >= limit)
        return (r % bound).toInt()
    }

    // ── Hashing & MACs ───────────────────────────────────────────────────

    fun sha256(vararg parts: ByteArray): ByteArray = engine.sha256(join(parts))

    /**
     * Parts are joined with no separator or lengths, so the parts ("ab", "c") and ("a", "bc") give
     * the same MAC; an empty key is refused before the engine sees it.
     */
    fun hmac(algorithm: HmacAlgorithm, key: ByteArray, vararg parts: ByteArray): ByteArray {
        require(key.isNotEmpty()) { "Empty key" }
        return engine.hmac(algorithm, key, join(parts))
    }

    fun hmacSha256(key: ByteArray, vararg parts: ByteArray): ByteArray =
        hmac(HmacAlgorithm.SHA256, key, *parts)

    // ── Derivation (PBKDF2-HMAC-SHA-256) ─────────────────────────────────
    // Computed by the engine; only the arguments are checked here.

    fun pbkdf2Sha256(password: CharArray, salt: ByteArray, iterations: Int, length: Int): ByteArray {
        // Only the salt, iteration count and output length are checked; an empty password is
        // passed on, and CryptoCheck expects the engine to accept one.
        require(salt.isNotEmpty()) { "the salt parameter must be non-empty" }
        require(iterations > 0) { "invalid iterationCount value" }
        require(length > 0) { "invalid keyLength value" }
        return engine.pbkdf2Sha256(password, salt, iterations, length)
    }

    // ── AES-GCM ──────────────────────────────────────────────────────────

    /** Nonce length SyreNex uses: 12 bytes. */
    const val GCM_NONCE_BYTES = 12

    /** GCM authentication tag length: 16 bytes = 128 bits. */
    const val GCM_TAG_BYTES = 16

    fun aesGcmSeal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray = EMPTY): ByteArray {
        checkGcm(key, nonce)
        // The engine takes aad before plaintext, the reverse of this signature, and returns the
        // ciphertext followed by the tag, GCM_TAG_BYTES longer than the plaintext: the 60-byte
        // CryptoCheck case comes back as 76 bytes.
        return engine.aesGcmSeal(key, nonce, aad, plaintext)
    }

    fun aesGcmOpen(key: ByteArray, nonce: ByteArray, sealed: ByteArray, aad: ByteArray = EMPTY): ByteArray {
        checkGcm(key, nonce)
        // An input shorter than its tag is a failed decryption, and it throws
        // as one.
        if (sealed.size < GCM_TAG_BYTES) throw AEADBadTagException(
            "Input data too short to contain an expected tag length of ${GCM_TAG_BYTES}bytes"
        )
        return engine.aesGcmOpen(key, nonce, aad, sealed)
    }

    // ── AES-CBC decrypt ──────────────────────────────────────────────────

    /**
     * AES-CBC decrypt, with no MAC.
     *
     * STRICT padding: every pad byte must match the pad length.
     */
    fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray {
        checkAesKey(key)
        if (iv.size != AES_BLOCK) throw InvalidAlgorithmParameterException("Wrong IV length: must be 16 bytes long")
        // Only non-empty whole blocks can be decrypted.
        if (data.isEmpty() || data.size % AES_BLOCK != 0) throw IllegalBlockSizeException(
            "Input length must be multiple of $AES_BLOCK when decrypting with padded cipher"
        )
        // The engine returns the decrypted bytes with the pad still on; CryptoCheck expects as
        // many bytes back as data holds, so scratch has at least one block.
        val scratch = engine.aesCbcDecrypt(key, iv, data)
        try {
            // Example: a final block ending 02 02 gives pad = 2, both checked bytes equal 2, and
            // the last two bytes are cut off; a last byte of 0 or above 16 is refused, and 16
            // strips a whole block.
            val pad = scratch[scratch.size - 1].toInt() and 0xff
            val valid = pad in 1..AES_BLOCK &&
                (scratch.size - pad until scratch.size).all { (scratch[it].toInt() and 0xff) == pad }
            // Same sentence, same moment, for every way to be bad.
            if (!valid) throw BadPaddingException("Given final block not properly padded")
            // copyOf makes a separate array, so the wipe in finally leaves the returned plaintext
            // intact.
            return scratch.copyOf(scratch.size - pad)
        } finally {
            scratch.fill(0)   // wipe the decrypted scratch on every path
        }
    }

    // ── ECDH P-256 ───────────────────────────────────────────────────────

    /** Length of an uncompressed P-256 point: 0x04 ‖ X ‖ Y, 32 bytes each. */
    const val P256_POINT_BYTES = 65

    fun newP256Key(): P256Key = engine.p256NewKey()

    /**
     * Validate a received public point: uncompressed and accepted by the
     * engine, or a [GeneralSecurityException]. Returns the point.
     */
    fun checkP256Point(point: ByteArray): ByteArray {
        if (point.size != P256_POINT_BYTES || point[0].toInt() != 0x04)
            throw GeneralSecurityException("not an uncompressed P-256 point")
        // The size and 0x04 test above runs first, so only a 65-byte point reaches this curve
        // check; returning the same array lets a caller check and use a point in one expression.
        engine.p256CheckPoint(point)
        return point
    }

    // ── Constant-time equality ───────────────────────────────────────────
    // Unlike `contentEquals`, this does not stop at the first mismatching byte.

    fun sameBytes(a: ByteArray, b: ByteArray): Boolean {
        // A length mismatch returns at once, so only the contents, not the length, are compared in
        // constant time.
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }

    // ── Plumbing ─────────────────────────────────────────────────────────

    private fun checkGcm(key: ByteArray, nonce: ByteArray) {
        checkAesKey(key)
        if (nonce.size != GCM_NONCE_BYTES) throw InvalidAlgorithmParameterException(
            "Adytum's GCM nonce is $GCM_NONCE_BYTES bytes, not ${nonce.size}"
        )
    }

    private fun checkAesKey(key: ByteArray) {
        if (key.size != 16 && key.size != 24 && key.size != 32)
            throw InvalidKeyException("Invalid AES key length: ${key.size} bytes")
    }

    /**
     * A single part is passed on as the caller's own array, not a copy; no parts gives an empty
     * array, so sha256() with no arguments hashes empty input.
     */
    private fun join(parts: Array<out ByteArray>): ByteArray =
        if (parts.size == 1) parts[0] else ByteArray(parts.sumOf { it.size }).also { out ->
            var at = 0
            for (part in parts) { part.copyInto(out, at); at += part.size }
        }

    private const val AES_BLOCK = 16
    private val EMPTY = ByteArray(0)
}
