package com.syrenex

/**
 * Platform seam for "quick unlock": a short PIN, and, where the device has one,
 * biometrics.
 */
interface QuickUnlock {
    /** Whether quick unlock appears in this build at all. */
    val supported: Boolean
        get() = true

    /** Whether this build supports biometric quick unlock. */
    val biometricSupported: Boolean
        get() = true

    /** Whether biometrics can be used on this device. */
    fun biometricAvailable(): Boolean

    /** Whether the biometric stash exists. */
    fun hasBiometric(): Boolean

    /** Whether a PIN stash exists. */
    fun hasPin(): Boolean

    /** Whether [promptBiometricUnlock] can actually be called right now. */
    fun canPrompt(): Boolean

    /** Stash [masterKey] behind [pin]. */
    fun enablePin(pin: CharArray, masterKey: ByteArray)

    /** Recover the key [enablePin] stashed, or null where it is not recoverable. */
    fun unwrapWithPin(pin: CharArray): ByteArray?

    /** Forget the PIN stash. */
    fun clearPin()

    /** Forget the biometric stash. */
    fun clearBiometric()

    /** Seal [masterKey] behind a biometric prompt. */
    fun promptBiometricEnable(texts: BiometricTexts, masterKey: ByteArray, onSuccess: () -> Unit, onFailure: () -> Unit)

    /** Open the biometric stash and hand the key it contained to [onSuccess]. */
    fun promptBiometricUnlock(texts: BiometricTexts, onSuccess: (ByteArray) -> Unit, onFailure: () -> Unit): Boolean
}
