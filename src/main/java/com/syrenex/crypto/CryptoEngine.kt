/*
 * Declares the raw primitives that Crypto forwards to once its own argument checks pass, and that
 * CryptoCheck calls directly with fixed inputs to verify an implementation.
 */
package com.syrenex.crypto

/**
 * The engine behind [Crypto]: the raw primitives. Lengths and other
 * arguments are checked by [Crypto] before they get here; [CryptoCheck]
 * asks an engine known-answer questions.
 */
interface CryptoEngine {
    /** The engine's name. */
    val name: String

    /** Fill `out` with random bytes. */
    fun random(out: ByteArray)

    fun sha256(data: ByteArray): ByteArray

    fun hmac(algorithm: HmacAlgorithm, key: ByteArray, data: ByteArray): ByteArray

    /** PBKDF2-HMAC-SHA-256, giving `length` bytes. */
    fun pbkdf2Sha256(password: CharArray, salt: ByteArray, iterations: Int, length: Int): ByteArray

    /**
     * Additional data comes before plaintext, the reverse of Crypto.aesGcmSeal, and the result is
     * the ciphertext followed by the tag.
     */
    fun aesGcmSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray
    /**
     * A wrong tag or wrong additional data must raise a GeneralSecurityException, as CryptoCheck
     * requires.
     */
    fun aesGcmOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray

    /**
     * AES-CBC decrypt, raw: no unpadding. [Crypto] checks and strips the
     * padding.
     */
    fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray

    fun p256NewKey(): P256Key

    /** Refuse a point that is off the curve or past the field prime. */
    fun p256CheckPoint(point: ByteArray)
}

/** The hash under an HMAC. */
enum class HmacAlgorithm { SHA1, SHA256, SHA512 }

/** A P-256 key pair that can agree a shared secret with a peer's public point. */
interface P256Key {
    /** The uncompressed public point: 0x04 ‖ X ‖ Y, 65 bytes. */
    val publicPoint: ByteArray

    /** ECDH with a peer's uncompressed point: the 32-byte shared X. Refuses a point off the curve. */
    fun agree(peer: ByteArray): ByteArray
}
