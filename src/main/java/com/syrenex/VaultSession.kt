package com.syrenex

/** Process-wide session key holder. */
object VaultSession : SessionKeys()
