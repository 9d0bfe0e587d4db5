/*
 * Top-level suspend actions for the settings screen that write preferences through the platform's
 * settings store. Only the PIN and demo-data paths switch dispatchers for their heavier work
 * before continuing.
 */
package com.syrenex

import com.syrenex.sys.ioDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Enables quick unlock with [newPin] off the main thread, then records the PIN as enabled with its length. */
suspend fun enableQuickUnlockPin(
    platform: Platform,
    newPin: String,
    masterKey: ByteArray,
) {
    withContext(Dispatchers.Default) {
        platform.quickUnlock.enablePin(newPin.toCharArray(), masterKey)
    }
    // Runs only after enablePin returns. If it throws, this line is skipped and the stored PIN
    // setting stays unchanged.
    platform.settings.setPinEnabled(true, newPin.length)
}

suspend fun saveUserName(platform: Platform, newName: String) {
    platform.settings.setUserName(newName)
}

suspend fun enableBiometric(platform: Platform) {
    platform.settings.setBiometricEnabled(true)
}

suspend fun disableBiometric(platform: Platform) {
    platform.settings.setBiometricEnabled(false)
}

/** Turns the quick-unlock PIN setting off. */
suspend fun disablePin(platform: Platform) {
    platform.settings.setPinEnabled(false)
}

suspend fun setScreenshotsAllowed(platform: Platform, allowed: Boolean) {
    platform.settings.setScreenshotsAllowed(allowed)
}

suspend fun loadDemoData(platform: Platform, repository: VaultRepository, demoData: (VaultRepository) -> Unit) {
    // The confirmation message appears only after demoData returns. If demoData throws, no message
    // is shown.
    withContext(ioDispatcher) { demoData(repository) }
    platform.showMessage("Demo data loaded")
}
