/*
 * Tries to unwrap the master key with the entered PIN in the background and passes a recovered key
 * to loadWithKey. Otherwise it records the failure in caller-owned counters, which this function
 * never resets.
 */
package com.syrenex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles a quick PIN unlock attempt.
 *
 * After five failed attempts it falls back to the master password.
 */
internal suspend fun handlePinUnlock(
    tooManyAttempts: String,
    platform: Platform,
    scope: CoroutineScope,
    onUnlocked: () -> Unit,
    wrongPassword: String,
    pinAttempts: MutableIntState,
    method: MutableState<UnlockMethod>,
    pinErrorSignal: MutableIntState,
    repository: VaultRepository,
    sheetShowing: MutableState<Boolean>,
    entered: String,
    statusMessage: MutableState<String>,
) {
    val masterKey = withContext(Dispatchers.Default) {
        platform.quickUnlock.unwrapWithPin(entered.toCharArray())
    }
    // A null key means the PIN did not unwrap it.
    if (masterKey != null) {
        loadWithKey(scope, onUnlocked, wrongPassword, repository, sheetShowing, statusMessage, masterKey)
    } else {
        pinAttempts.intValue += 1
        // Example: at 4 attempts, a wrong PIN raises the count to 5. This sets tooManyAttempts and
        // switches to Master instead of signalling a PIN error.
        if (pinAttempts.intValue >= 5) {
            statusMessage.value = tooManyAttempts
            method.value = UnlockMethod.Master
        } else {
            // A counter, unlike a flag, changes on every failure, so observers see each repeated
            // error.
            pinErrorSignal.intValue += 1
        }
    }
}
