/*
 * Unlocks a locked vault export with a password. The password is stretched by PBKDF2 into a master
 * key, and HMAC derives separate encryption and MAC keys from it. A validation EncString is
 * checked first, then the data blob is opened. Every key buffer is zeroed once it is no longer
 * needed, and any failure returns null.
 */
package com.syrenex

import com.syrenex.crypto.Crypto
import com.syrenex.sys.decodeBase64

import java.security.GeneralSecurityException

/** Reads a locked official-Bitwarden `data.json` (see [BitwardenLockedFile]). */
object BitwardenLocked {
    const val PBKDF2_SHA256 = 0
    const val ARGON2ID = 1

    /** Accepted PBKDF2 iteration counts; a value outside is rejected. */
    val ITERATIONS = 5_000..2_000_000

    /**
     * Returns the decrypted data of [file] as text, unlocked with [password], or
     * null on any failure: wrong password, tampered MAC, an iteration count
     * outside [ITERATIONS], or malformed EncStrings (only type 2,
     * AES-CBC-256 + HMAC-SHA-256, is read).
     */
    fun decrypt(file: BitwardenLockedFile, password: String): String? {
        // A count outside the range is rejected before any key derivation work is done.
        if (file.iterations !in ITERATIONS) return null
        val chars = password.toCharArray()
        val master = try {
            Crypto.pbkdf2Sha256(chars, file.salt.encodeToByteArray(), file.iterations, KEY_BYTES)
        } finally {
            chars.fill('\u0000')
        }
        // Bitwarden's master-key stretching: enc/mac keys via HMAC-SHA256 with
        // a fixed info string and counter byte.
        val encKey = hmac(master, "enc".encodeToByteArray(), byteArrayOf(1))
        val macKey = hmac(master, "mac".encodeToByteArray(), byteArrayOf(1))
        master.fill(0)
        try {
            // If the validation blob fails to open, the method returns null early, and the finally
            // block still zeroes both keys. If it opens, its plaintext is wiped and discarded.
            open(file.validation, encKey, macKey)?.fill(0) ?: return null
            return open(file.data, encKey, macKey)?.let { plain ->
                plain.decodeToString().also { plain.fill(0) }
            }
        } finally {
            encKey.fill(0)
            macKey.fill(0)
        }
    }

    /** Decrypts one official Bitwarden EncString (`2.<iv>|<ct>|<mac>`), or null. */
    private fun open(encString: String, encKey: ByteArray, macKey: ByteArray): ByteArray? {
        if (!encString.startsWith("2.")) return null
        val parts = encString.substring(2).split('|')
        if (parts.size != 3) return null
        // This return is non-local because map is inline, so one undecodable part makes the whole
        // open return null.
        val parsed = parts.map { runCatching { decodeBase64(it) }.getOrNull() ?: return null }
        val (iv, ciphertext, mac) = parsed
        // Sizes must fit AES blocks: a 16-byte IV and a non-empty ciphertext whose length is a
        // multiple of 16. A 48-byte ciphertext passes, and 50 bytes does not.
        if (iv.size != 16 || ciphertext.isEmpty() || ciphertext.size % 16 != 0) return null
        // The MAC covers the IV followed by the ciphertext and is checked before decryption, so
        // only authenticated data reaches the cipher.
        if (!Crypto.sameBytes(hmac(macKey, iv, ciphertext), mac)) return null
        return try {
            Crypto.aesCbcDecrypt(encKey, iv, ciphertext)
        } catch (_: GeneralSecurityException) {
            null
        }
    }

    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
        Crypto.hmacSha256(key, *parts)

    /**
     * This is the PBKDF2 output length, and that output becomes the HMAC key for both derived
     * keys.
     */
    private const val KEY_BYTES = 32
}
