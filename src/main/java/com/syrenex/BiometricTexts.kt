package com.syrenex

/**
 * Localized strings for the biometric prompt. [reason] defaults to [subtitle].
 */
class BiometricTexts(
    val title: String,
    val subtitle: String,
    val negativeButton: String,
    val reason: String = subtitle,
)
