/*
 * Gathers the cryptographic operations sync needs, mostly forwarding to Crypto. Key pairs come
 * from newKeyPair, a received public key goes through decodePublic, and agree combines our key
 * with it into shared bytes. hkdf expands input keying material through hmac, and seal and open do
 * AES-GCM with a caller-given key and nonce. pairingCode hashes both sides' keys and nonces into
 * six digits.
 */
package com.syrenex.sync

import com.syrenex.crypto.Crypto
import com.syrenex.crypto.P256Key

/**
 * Crypto surface for sync: P-256 key agreement, an HKDF, and AES-GCM sealing.
 * Apart from the HKDF and the pairing code, everything forwards to [Crypto].
 */
object SyncCrypto {
    const val NONCE_BYTES = 32
    const val KEY_BYTES = 32

    fun randomBytes(size: Int): ByteArray = Crypto.randomBytes(size)

    fun newKeyPair(): P256Key = Crypto.newP256Key()

    /** The public half in wire form. */
    fun encodePublic(key: P256Key): ByteArray = key.publicPoint

    /** Validate a received public key. */
    fun decodePublic(raw: ByteArray): PeerKey = PeerKey(Crypto.checkP256Point(raw))

    fun agree(own: P256Key, peer: PeerKey): ByteArray = own.agree(peer.point)

    fun sha256(vararg parts: ByteArray): ByteArray = Crypto.sha256(*parts)

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray = Crypto.hmacSha256(key, *parts)

    /**
     * RFC 5869 HKDF-SHA256. An empty [salt] is replaced by 32 zero bytes.
     */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // Output is capped at 255 blocks of 32 bytes, 8160 bytes, because the counter is a single
        // byte.
        require(length in 1..(255 * 32))
        // Extract step: the pseudorandom key is the HMAC of the input, keyed by the salt.
        val prk = hmac(if (salt.isEmpty()) ByteArray(32) else salt, ikm)
        val out = ByteArray(length)
        var produced = 0
        var block = ByteArray(0)
        var counter = 1
        while (produced < length) {
            // Each block is HMAC(prk, previous block, info, counter), and the first uses an empty
            // previous block; for length 40, block 1 gives 32 bytes and block 2 the last 8.
            block = hmac(prk, block, info, byteArrayOf(counter.toByte()))
            val n = minOf(block.size, length - produced)
            block.copyInto(out, produced, 0, n)
            produced += n
            counter++
        }
        // The pseudorandom key is wiped once all blocks are produced.
        prk.fill(0)
        return out
    }

    fun seal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray =
        Crypto.aesGcmSeal(key, nonce, plaintext, aad)

    fun open(key: ByteArray, nonce: ByteArray, sealed: ByteArray, aad: ByteArray): ByteArray =
        Crypto.aesGcmOpen(key, nonce, sealed, aad)

    fun sameBytes(a: ByteArray, b: ByteArray): Boolean = Crypto.sameBytes(a, b)

    /**
     * The short code both screens show: six digits drawn from a hash bound to
     * *both* public keys and *both* nonces.
     */
    fun pairingCode(pkA: ByteArray, pkB: ByteArray, nA: ByteArray, nB: ByteArray): String {
        val digest = sha256("adytum-code-v1".encodeToByteArray(), pkA, pkB, nA, nB)
        // Reads the first four digest bytes big-endian as an unsigned value up to 4294967295;
        // using Long keeps it non-negative.
        val n = ((digest[0].toLong() and 0xFF) shl 24) or
            ((digest[1].toLong() and 0xFF) shl 16) or
            ((digest[2].toLong() and 0xFF) shl 8) or
            (digest[3].toLong() and 0xFF)
        // Keeps the low six decimal digits and left-pads them, so 4294967295 gives 967295 and 42
        // gives 000042.
        return (n % 1_000_000).toString().padStart(6, '0')
    }
}
