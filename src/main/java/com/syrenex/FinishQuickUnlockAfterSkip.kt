/*
 * Hands the post-skip quick-unlock step to wrapQuickUnlockAndFinish with the same arguments as
 * finishQuickUnlockAfterSetup.
 */
package com.syrenex

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * The skip and setup paths therefore end identically; shared MutableState holders are passed by
 * reference, so downstream writes reach the caller.
 */
suspend fun finishQuickUnlockAfterSkip(platform: Platform, bioTitle: String, bioEnableSubtitle: String, bioNegative: String, bioEnableReason: String, pinEnabled: MutableState<Boolean>, pin: MutableState<String>, biometricEnabled: MutableState<Boolean>, scope: CoroutineScope, onComplete: () -> Unit, name: MutableState<String>) { wrapQuickUnlockAndFinish(platform, bioTitle, bioEnableSubtitle, bioNegative, bioEnableReason, pinEnabled, pin, biometricEnabled, scope, onComplete, name) }
