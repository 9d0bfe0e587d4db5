package com.syrenex

/** A password's coarse strength band. */
enum class PasswordStrength { VERY_WEAK, WEAK, FAIR, GOOD, STRONG }
