/*
 * Tries to unlock the repository with the entered password and returns whether it succeeded.
 */
package com.syrenex

import androidx.compose.runtime.MutableState

fun unlockAttempt(repository: VaultRepository, unlockPassword: MutableState<String>): Boolean { val ok = repository.unlock(unlockPassword.value); return ok }
