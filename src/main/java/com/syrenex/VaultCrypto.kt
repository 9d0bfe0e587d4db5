/*
 * Builds and reads vault files entirely in memory. encrypt joins keyPart, which seals the vault
 * key under the password key, with body, which seals the plaintext under the vault key. Both seals
 * use the vault id as AAD, so each half is tied to that identity. Reading goes parseHeader, then
 * unwrapVaultKey, then decryptBody; open chains these steps and also reads version 1 directly.
 * Every method takes an already derived password key, so the slow deriveKey call must come first.
 */
package com.syrenex

import com.syrenex.crypto.Crypto
import java.security.GeneralSecurityException

/**
 * The vault's file format and the keys it is built from.
 *
 * A vault file is a fixed-size header (magic, version, KDF choice and
 * parameters, salt, iv, and in version 2 the vault key, sealed by the
 * password) followed by one AES-GCM body. Everything here works on
 * in-memory byte arrays only.
 *
 * Two version-2 ideas in here:
 *  - the vault KEY is what the body is encrypted with. The password only
 *    unlocks the key.
 *  - the vault KEY gives the file its identity. That identity is bound
 *    into the file itself: the key part stores its own vaultId (seal AAD),
 *    and the body is sealed with the same id as AAD, so a key that does not
 *    belong to the file is rejected.
 *
 * Legacy version 1 (everything encrypted directly by the password-derived
 * key) is still readable; writing always produces version 2.
 */
object VaultCrypto {

    /**
     * parseHeader rejects any file whose first byte differs from this marker.
     */
    private const val MAGIC: Byte = 'A'.code.toByte()
    const val VERSION_1: Byte = 1
    /**
     * Only this version is ever written, because keyPart always passes it to prefix.
     */
    const val VERSION: Byte = 2

    const val KDF_PBKDF2: Byte = 1

    /**
     * Any iteration count given to keyPart is stored as four big-endian bytes; for example, 600000
     * is stored as 00 09 27 C0.
     */
    const val PBKDF2_ITERATIONS = 600_000

    private const val KEY_BITS = 256
    const val KEY_BYTES = 32   // password key, vault key
    const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
    /**
     * A GCM seal appends a 16-byte tag, so the sealed 32-byte vault key takes 48 bytes.
     */
    private const val TAG_BYTES = 16
    /** A vault id is a 128-bit sha-256 prefix: a label, not a secret. */
    const val VAULT_ID_BYTES = 16

    // magic(1) version(1) kdf(1) iterations(4) salt(16)
    private const val PREFIX_BYTES = 1 + 1 + 1 + 4 + SALT_BYTES

    // version 1 additionally carries the body iv.
    private const val V1_HEADER_BYTES = PREFIX_BYTES + IV_BYTES

    // version 2 layout (the key part):
    //   prefix, wrapIv(12), wrappedKey(32+16), vaultId(16), body...
    private const val WRAPPED_KEY_BYTES = KEY_BYTES + TAG_BYTES
    /**
     * The prefix is 23 bytes, the wrap iv 12 and the wrapped key 48, so the id starts at byte 83
     * and the body at byte 99.
     */
    private const val ID_AT = PREFIX_BYTES + IV_BYTES + WRAPPED_KEY_BYTES
    /** The body (iv, then ciphertext) starts right after the key part. */
    const val BODY_AT = ID_AT + VAULT_ID_BYTES
    /**
     * 111 is 99 plus the 12-byte body iv. Body ciphertext starts here, and parseHeader returns
     * null for any version-2 file shorter than this.
     */
    private const val V2_HEADER_BYTES = PREFIX_BYTES + IV_BYTES + WRAPPED_KEY_BYTES + VAULT_ID_BYTES + IV_BYTES

    /** Domain separation: vaultId is a fingerprint, never a key. */
    private val VAULT_ID_LABEL = "adytum-vault-id-v2".encodeToByteArray()

    /** Migration only: labels the vault key derived for a version-1 file. */
    private val LEGACY_VAULT_KEY_LABEL = "adytum-vault-key-v2".encodeToByteArray()

    /**
     * A version-1 header leaves wrapIv, wrappedKey and vaultId empty. iv always means the body iv.
     */
    class Header(
        val version: Byte,
        val kdfId: Byte,
        val iterations: Int,
        val salt: ByteArray,
        val iv: ByteArray,
        val wrapIv: ByteArray = ByteArray(0),
        val wrappedKey: ByteArray = ByteArray(0),
        val vaultId: ByteArray = ByteArray(0)
    )

    /**
     * decrypt zeroes vaultKey right after open. Other callers keep the array.
     */
    class Opened(val plaintext: ByteArray, val vaultKey: ByteArray)

    fun newSalt(): ByteArray = Crypto.randomBytes(SALT_BYTES)
    private fun newIv(): ByteArray = Crypto.randomBytes(IV_BYTES)
    /**
     * In version 2 this random key alone seals the body, so a key part can be rebuilt without
     * touching the body.
     */
    fun newVaultKey(): ByteArray = Crypto.randomBytes(KEY_BYTES)

    /** Version-1 migration only: a vault key derived from the password key. */
    fun vaultKeyForLegacy(passwordKey: ByteArray): ByteArray =
        Crypto.hmacSha256(passwordKey, LEGACY_VAULT_KEY_LABEL)

    /** The file identity for a vault key (a fingerprint, not a secret). */
    fun vaultId(vaultKey: ByteArray): ByteArray =
        Crypto.sha256(VAULT_ID_LABEL, vaultKey).copyOf(VAULT_ID_BYTES)

    /** The slow step. */
    fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): ByteArray =
        Crypto.pbkdf2Sha256(password, salt, iterations, KEY_BYTES)

    /** A complete version-2 file: the key part followed by the body. */
    fun encrypt(plaintext: ByteArray, passwordKey: ByteArray, vaultKey: ByteArray, salt: ByteArray, iterations: Int): ByteArray =
        keyPart(passwordKey, vaultKey, salt, iterations) + body(plaintext, vaultKey)

    /** Unwrap the vault key from a version-2 file. */
    fun unwrapVaultKey(fileBytes: ByteArray, passwordKey: ByteArray): ByteArray {
        // A null header means the file is too short, lacks the magic byte or has an unknown
        // version. Any of these becomes an exception here.
        val h = parseHeader(fileBytes)
            ?: throw GeneralSecurityException("Invalid vault header")
        // open reads version-1 files itself and never calls this method for them.
        if (h.version != VERSION) throw GeneralSecurityException("No vault key before version 2")
        // The AAD is the file's stored 23-byte prefix plus its stored id, the same bytes keyPart
        // sealed with. A wrong password key or any changed version, iterations, salt or id makes
        // the open fail.
        val vaultKey = Crypto.aesGcmOpen(
            passwordKey, h.wrapIv, h.wrappedKey,
            fileBytes.copyOfRange(0, PREFIX_BYTES) + h.vaultId
        )
        // The id is recomputed from the unwrapped key. On a mismatch the key array is zeroed
        // before the throw.
        if (!Crypto.sameBytes(vaultId(vaultKey), h.vaultId)) {
            vaultKey.fill(0)
            throw GeneralSecurityException("Vault id doesn't match its key")
        }
        return vaultKey
    }

    /** Seal a plaintext body under an existing vault key. */
    fun body(plaintext: ByteArray, vaultKey: ByteArray): ByteArray {
        // A fresh iv is used for every seal, because the same vault key seals every saved body.
        val iv = newIv()
        // The result is iv plus ciphertext and tag. Placed at BODY_AT, the iv lands at 99 and the
        // ciphertext at 111, where decryptBody reads them.
        return iv + Crypto.aesGcmSeal(vaultKey, iv, plaintext, vaultId(vaultKey))
    }

    /** A complete file from one file's key part and another file's body. */
    fun combine(keyPartOf: ByteArray, bodyOf: ByteArray): ByteArray {
        // keyPartOf needs the full 99-byte key part. bodyOf must extend past byte 111.
        require(keyPartOf.size >= BODY_AT && bodyOf.size > V2_HEADER_BYTES)
        // Bytes 0–98 come from the first file and the rest from the second. The result opens only
        // when both halves share a vault key; otherwise GCM rejects the body.
        return keyPartOf.copyOfRange(0, BODY_AT) + bodyOf.copyOfRange(BODY_AT, bodyOf.size)
    }

    /** The version-2 key part: prefix, then the vault key sealed under the password key, then its vault id. */
    fun keyPart(passwordKey: ByteArray, vaultKey: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
        // A wrong salt or key length throws IllegalArgumentException.
        require(salt.size == SALT_BYTES && vaultKey.size == KEY_BYTES)
        val prefix = prefix(VERSION, salt, iterations)
        val id = vaultId(vaultKey)
        val iv = newIv()
        // unwrapVaultKey rebuilds this AAD from the file's bytes, which works only because prefix
        // writes exactly the layout parseHeader reads.
        val wrapped = Crypto.aesGcmSeal(passwordKey, iv, vaultKey, prefix + id)
        // 23 + 12 + 48 + 16 = 99 bytes, matching BODY_AT.
        return prefix + iv + wrapped + id
    }

    /** Decrypt a whole vault file. The slow KDF has already run to get passwordKey. */
    fun decrypt(fileBytes: ByteArray, passwordKey: ByteArray): ByteArray {
        val o = open(fileBytes, passwordKey)
        o.vaultKey.fill(0)
        return o.plaintext
    }

    /** Like [decrypt], also returning the vault key. */
    fun open(fileBytes: ByteArray, passwordKey: ByteArray): Opened {
        val h = parseHeader(fileBytes) ?: throw GeneralSecurityException("Invalid vault header")
        // Version 1 seals the body directly under the password key, with no AAD, and the
        // ciphertext starts at byte 35.
        if (h.version == VERSION_1) {
            val plaintext = Crypto.aesGcmOpen(passwordKey, h.iv, fileBytes.copyOfRange(V1_HEADER_BYTES, fileBytes.size))
            // The key is derived by HMAC from the password key, so one password always yields the
            // same key.
            return Opened(plaintext, vaultKeyForLegacy(passwordKey))
        }
        // A wrong password or a changed key part throws here, before any body work.
        val vaultKey = unwrapVaultKey(fileBytes, passwordKey)
        return try {
            Opened(decryptBody(fileBytes, vaultKey), vaultKey)
        } catch (e: GeneralSecurityException) {
            // On a body failure the unwrapped key is wiped so no live copy escapes with the
            // exception.
            vaultKey.fill(0)
            throw e
        }
    }

    /** Decrypt just the body with a vault key already in hand. */
    fun decryptBody(fileBytes: ByteArray, vaultKey: ByteArray): ByteArray {
        // The file is parsed again here, so this method works with only a key that is already
        // held.
        val h = parseHeader(fileBytes) ?: throw GeneralSecurityException("Invalid vault header")
        if (h.version != VERSION) throw GeneralSecurityException("No body before version 2")
        if (!Crypto.sameBytes(vaultId(vaultKey), h.vaultId)) {
            // The key must belong to the vault id stored in this file; the
            // body is also sealed with that id as AAD.
            throw GeneralSecurityException("Another vault")
        }
        // The ciphertext, tag included, runs from byte 111 to the end.
        return Crypto.aesGcmOpen(vaultKey, h.iv, fileBytes.copyOfRange(V2_HEADER_BYTES, fileBytes.size), h.vaultId)
    }

    /**
     * Parse the header. A file that is too short, has the wrong magic or an
     * unknown version yields null, not an exception.
     */
    fun parseHeader(fileBytes: ByteArray): Header? {
        // 35 bytes is the minimum for any version; version 2 gets a longer check below.
        if (fileBytes.size < V1_HEADER_BYTES) return null
        if (fileBytes[0] != MAGIC) return null
        var at = 1
        val version = fileBytes[at++]
        val kdfId = fileBytes[at++]
        // Each byte is masked with 0xFF so negative Byte values don't sign-extend. For example, 00
        // 09 27 C0 gives 600000.
        val iterations =
            ((fileBytes[at].toInt() and 0xFF) shl 24) or
            ((fileBytes[at + 1].toInt() and 0xFF) shl 16) or
            ((fileBytes[at + 2].toInt() and 0xFF) shl 8) or
            (fileBytes[at + 3].toInt() and 0xFF)
        at += 4
        // The salt occupies bytes 7–22.
        val salt = fileBytes.copyOfRange(at, at + SALT_BYTES); at += SALT_BYTES
        return when (version) {
            // The version-1 body iv occupies bytes 23–34.
            VERSION_1 -> Header(
                version, kdfId, iterations, salt,
                fileBytes.copyOfRange(at, at + IV_BYTES)
            )
            VERSION -> {
                if (fileBytes.size < V2_HEADER_BYTES) return null
                // The wrap iv starts at 23, the wrapped key at 35, the id at 83 and the body iv at
                // 99.
                val wrapIv = fileBytes.copyOfRange(at, at + IV_BYTES); at += IV_BYTES
                val wrappedKey = fileBytes.copyOfRange(at, at + WRAPPED_KEY_BYTES); at += WRAPPED_KEY_BYTES
                val id = fileBytes.copyOfRange(at, at + VAULT_ID_BYTES); at += VAULT_ID_BYTES
                Header(
                    version, kdfId, iterations, salt,
                    iv = fileBytes.copyOfRange(at, at + IV_BYTES),
                    wrapIv = wrapIv, wrappedKey = wrappedKey, vaultId = id
                )
            }
            else -> null
        }
    }

    /**
     * Builds the 23-byte prefix, whose field order must mirror parseHeader.
     */
    private fun prefix(version: Byte, salt: ByteArray, iterations: Int): ByteArray {
        val header = ByteArray(7)
        var at = 0
        header[at++] = MAGIC
        header[at++] = version
        header[at++] = KDF_PBKDF2
        // ushr plus toByte keeps each low 8 bits, highest byte first.
        header[at++] = (iterations ushr 24).toByte()
        header[at++] = (iterations ushr 16).toByte()
        header[at++] = (iterations ushr 8).toByte()
        header[at++] = iterations.toByte()
        return header + salt
    }

}
