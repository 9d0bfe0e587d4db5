/*
 * Hands the post-setup quick-unlock step to wrapQuickUnlockAndFinish with every argument unchanged
 * and in order.
 */
package com.syrenex

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders are passed by reference, so writes made downstream are visible to the
 * caller; being suspend, it needs a coroutine.
 */
suspend fun finishQuickUnlockAfterSetup(platform: Platform, bioTitle: String, bioEnableSubtitle: String, bioNegative: String, bioEnableReason: String, pinEnabled: MutableState<Boolean>, pin: MutableState<String>, biometricEnabled: MutableState<Boolean>, scope: CoroutineScope, onComplete: () -> Unit, name: MutableState<String>) { wrapQuickUnlockAndFinish(platform, bioTitle, bioEnableSubtitle, bioNegative, bioEnableReason, pinEnabled, pin, biometricEnabled, scope, onComplete, name) }
