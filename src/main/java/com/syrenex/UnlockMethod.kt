package com.syrenex

/** How an unlock authenticated. */
internal enum class UnlockMethod { Biometric, Pin, Master }
