/*
 * The desktop's CryptoEngine, over the JDK's own providers: SecureRandom, SHA-256, HMAC,
 * PBKDF2-HMAC-SHA256, AES-GCM, raw AES-CBC and P-256 ECDH. It never touches Crypto, whose engine
 * is built from it.
 */
package com.syrenex.crypto

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * A stateless engine apart from its shared SecureRandom and the lazily built curve parameters.
 * Each call builds its own JDK Mac, Cipher, KeyFactory or KeyAgreement, so calls share no cipher
 * state.
 */
object JvmCrypto : CryptoEngine {
    override val name: String = "JDK"

    private val secureRandom = SecureRandom()

    /**
     * The P-256 parameters come from a throwaway key pair, generated once on first use. Both
     * p256NewKey and pointOf read the curve and field from them.
     */
    private val p256: ECParameterSpec by lazy {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(ECGenParameterSpec("secp256r1"))
        (gen.generateKeyPair().public as ECPublicKey).params
    }

    override fun random(out: ByteArray) = secureRandom.nextBytes(out)

    override fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    override fun hmac(algorithm: HmacAlgorithm, key: ByteArray, data: ByteArray): ByteArray {
        val name = when (algorithm) {
            HmacAlgorithm.SHA1 -> "HmacSHA1"
            HmacAlgorithm.SHA256 -> "HmacSHA256"
            HmacAlgorithm.SHA512 -> "HmacSHA512"
        }
        val mac = Mac.getInstance(name)
        mac.init(SecretKeySpec(key, name))
        return mac.doFinal(data)
    }

    override fun pbkdf2Sha256(password: CharArray, salt: ByteArray, iterations: Int, length: Int): ByteArray {
        // PBEKeySpec takes its key length in bits, so a length of 32 bytes asks for 256 bits.
        val spec = PBEKeySpec(password, salt, iterations, length * 8)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Runs in finally, so the spec's own copy of the password is wiped even when
            // derivation throws.
            spec.clearPassword()
        }
    }

    override fun aesGcmSeal(key: ByteArray, nonce: ByteArray, aad: ByteArray, plaintext: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plaintext)

    override fun aesGcmOpen(key: ByteArray, nonce: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(sealed)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The associated data must be given after init and before doFinal, so it is fed here
            // once for each cipher.
            updateAAD(aad)
        }

    override fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            doFinal(data)
        }

    override fun p256NewKey(): P256Key {
        val gen = KeyPairGenerator.getInstance("EC")
        gen.initialize(p256, secureRandom)
        val pair = gen.generateKeyPair()
        val w = (pair.public as ECPublicKey).w
        // Uncompressed encoding: 0x04, then X and Y at 32 bytes each, 65 bytes in all, which is
        // the form pointOf accepts.
        val point = byteArrayOf(0x04) + fixed(w.affineX) + fixed(w.affineY)
        return object : P256Key {
            // Hands out a copy, so a caller changing the array cannot alter the key's point.
            override val publicPoint: ByteArray get() = point.copyOf()

            override fun agree(peer: ByteArray): ByteArray {
                // The peer's bytes pass through pointOf first, so a malformed point or one off the
                // curve throws before any agreement.
                val peerKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(pointOf(peer), p256))
                return KeyAgreement.getInstance("ECDH").run {
                    init(pair.private)
                    doPhase(peerKey, true)
                    // For ECDH the JDK returns the shared point's X coordinate, 32 bytes on P-256.
                    generateSecret()
                }
            }
        }
    }

    override fun p256CheckPoint(point: ByteArray) {
        // The result is dropped; the check lies in pointOf's exceptions.
        pointOf(point)
    }

    /** The affine point of an uncompressed encoding, refused unless it lies on the curve. */
    private fun pointOf(encoded: ByteArray): ECPoint {
        if (encoded.size != 65 || encoded[0].toInt() != 0x04) throw GeneralSecurityException("not an uncompressed P-256 point")
        val x = BigInteger(1, encoded.copyOfRange(1, 33))
        val y = BigInteger(1, encoded.copyOfRange(33, 65))
        val curve: EllipticCurve = p256.curve
        val p = (curve.field as java.security.spec.ECFieldFp).p
        // A coordinate at or above the field prime is refused rather than reduced modulo p.
        if (x >= p || y >= p) throw GeneralSecurityException("P-256 point past the field")
        // The curve equation y² = x³ + ax + b, taken mod p.
        val right = x.pow(3).add(curve.a.multiply(x)).add(curve.b).mod(p)
        if (y.pow(2).mod(p) != right) throw GeneralSecurityException("P-256 point off the curve")
        return ECPoint(x, y)
    }

    /** A coordinate as exactly 32 big-endian bytes. */
    private fun fixed(n: BigInteger): ByteArray {
        // toByteArray is two's complement. A coordinate with its top bit set gives 33 bytes whose
        // leading zero is trimmed, and one with a leading zero byte gives 31 bytes, padded back to
        // 32 on the left.
        val raw = n.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }
}
