/*
 * The desktop's QuickUnlock. A PIN stash is a file of the data folder holding the master key
 * sealed with AES-GCM under a key derived from the PIN with PBKDF2 (salt ‖ nonce ‖ sealed key); a
 * wrong PIN fails the GCM tag and unwraps nothing. The biometric stash seals the master key the
 * same way under the device key that the fingerprint stand-in releases on a confirmed prompt.
 */
package com.syrenex

import com.syrenex.crypto.Crypto
import com.syrenex.sys.DataFile
import java.security.GeneralSecurityException

class DesktopQuickUnlock(
    private val pinFile: DataFile,
    private val biometricFile: DataFile,
    private val reader: BiometricStandIn,
) : QuickUnlock {

    override fun biometricAvailable(): Boolean = reader.available()

    override fun hasBiometric(): Boolean = biometricFile.exists()

    override fun hasPin(): Boolean = pinFile.exists()

    override fun canPrompt(): Boolean = hasBiometric() && biometricAvailable()

    override fun enablePin(pin: CharArray, masterKey: ByteArray) {
        val salt = Crypto.randomBytes(SALT_BYTES)
        val pinKey = Crypto.pbkdf2Sha256(pin, salt, PIN_ITERATIONS, 32)
        write(pinFile, salt + seal(pinKey, masterKey))
        pinKey.fill(0)
    }

    override fun unwrapWithPin(pin: CharArray): ByteArray? {
        if (!pinFile.exists()) return null
        val bytes = pinFile.readBytes()
        if (bytes.size <= SALT_BYTES) return null
        val pinKey = Crypto.pbkdf2Sha256(pin, bytes.copyOfRange(0, SALT_BYTES), PIN_ITERATIONS, 32)
        return open(pinKey, bytes.copyOfRange(SALT_BYTES, bytes.size)).also { pinKey.fill(0) }
    }

    override fun clearPin() {
        pinFile.delete()
    }

    override fun clearBiometric() {
        biometricFile.delete()
    }

    override fun promptBiometricEnable(texts: BiometricTexts, masterKey: ByteArray, onSuccess: () -> Unit, onFailure: () -> Unit) {
        reader.authenticate(texts) { deviceKey ->
            if (deviceKey == null) onFailure()
            else {
                val written = runCatching { write(biometricFile, seal(deviceKey, masterKey)) }.isSuccess
                deviceKey.fill(0)
                if (written) onSuccess() else onFailure()
            }
        }
    }

    override fun promptBiometricUnlock(texts: BiometricTexts, onSuccess: (ByteArray) -> Unit, onFailure: () -> Unit): Boolean {
        if (!canPrompt()) return false
        reader.authenticate(texts) { deviceKey ->
            val key = deviceKey?.let { open(it, biometricFile.readBytes()).also { _ -> it.fill(0) } }
            if (key != null) onSuccess(key) else onFailure()
        }
        return true
    }

    // nonce ‖ AES-GCM(key, nonce, plaintext)
    private fun seal(key: ByteArray, plaintext: ByteArray): ByteArray {
        val nonce = Crypto.randomBytes(Crypto.GCM_NONCE_BYTES)
        return nonce + Crypto.aesGcmSeal(key, nonce, plaintext)
    }

    private fun open(key: ByteArray, stash: ByteArray): ByteArray? {
        if (stash.size <= Crypto.GCM_NONCE_BYTES) return null
        return try {
            Crypto.aesGcmOpen(key, stash.copyOfRange(0, Crypto.GCM_NONCE_BYTES), stash.copyOfRange(Crypto.GCM_NONCE_BYTES, stash.size))
        } catch (_: GeneralSecurityException) {
            null
        }
    }

    private fun write(file: DataFile, bytes: ByteArray) {
        if (!file.replaceAtomically(bytes)) error("quick unlock not saved")
    }

    private companion object {
        const val SALT_BYTES = 16
        const val PIN_ITERATIONS = 200_000
    }
}
