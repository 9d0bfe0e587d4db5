/*
 * Declares the app's persisted preferences as pairs of an observable Flow getter and a suspending
 * setter, so screens can collect the current values while writes run off the calling thread.
 * Onboarding stores the name and the PIN and biometric choices in one call, and resetAll clears
 * every stored preference, including the onboarding flag.
 */
package com.syrenex

import com.syrenex.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow

/** App-level preferences that live outside the vault. */
interface AppSettings {
    fun themeMode(): Flow<ThemeMode>
    suspend fun setThemeMode(mode: ThemeMode)
    /** Clears every persisted preference. */
    suspend fun resetAll()

    fun autoLockTimeout(): Flow<AutoLockTimeout>
    suspend fun setAutoLockTimeout(timeout: AutoLockTimeout)

    fun passwordOptions(): Flow<PasswordOptions>
    suspend fun setPasswordOptions(options: PasswordOptions)

    /** `false` = block screenshots and screen recording. */
    fun screenshotsAllowed(): Flow<Boolean>
    suspend fun setScreenshotsAllowed(allowed: Boolean)

    fun onboardingCompleted(): Flow<Boolean>
    /** Records first-run setup completion and the chosen unlock preferences. */
    suspend fun completeOnboarding(name: String, pinEnabled: Boolean, biometricEnabled: Boolean)
    /** Optional user name. Blank = none set. */
    fun userName(): Flow<String>
    suspend fun setUserName(name: String)

    /** Whether a numeric PIN is enrolled for unlock. */
    fun pinEnabled(): Flow<Boolean>
    /** Length of the enrolled PIN, for the digit slots. */
    fun pinLength(): Flow<Int>
    /**
     * When a caller gives no length, four is stored as the PIN length.
     */
    suspend fun setPinEnabled(enabled: Boolean, length: Int = 4)

    /** Whether the user has turned biometric unlock on. */
    fun biometricEnabled(): Flow<Boolean>
    suspend fun setBiometricEnabled(enabled: Boolean)
}
