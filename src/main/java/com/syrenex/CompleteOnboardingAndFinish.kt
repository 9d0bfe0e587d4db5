/*
 * Marks onboarding complete in the platform settings, then calls onComplete.
 */
package com.syrenex

suspend fun completeOnboardingAndFinish(platform: Platform, onComplete: () -> Unit) {
    platform.settings.completeOnboarding("", false, false)
    onComplete()
}
