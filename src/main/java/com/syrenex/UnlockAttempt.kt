/*
 * Checks the master password on a background dispatcher, then reports the outcome through either
 * the callback or the status message. A blocking variant tries the password held in a state and
 * returns whether it unlocked.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the password (master) unlock attempt off the main thread.
 */
internal suspend fun unlockAttempt(
    repository: VaultRepository,
    password: String,
    onUnlocked: () -> Unit,
    wrongPassword: String,
    statusMessage: MutableState<String>,
) {
    // The unlock runs on Dispatchers.Default, and the rest of the function resumes in the caller's
    // context.
    val unlocked = withContext(Dispatchers.Default) { repository.unlock(password) }
    // On failure onUnlocked is not called.
    if (unlocked) onUnlocked() else statusMessage.value = wrongPassword
}

/** Tries to unlock the repository with the entered password; blocks, so call it off the UI thread. */
fun unlockAttempt(repository: VaultRepository, unlockPassword: MutableState<String>): Boolean = repository.unlock(unlockPassword.value)
