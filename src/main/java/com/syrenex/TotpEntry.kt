package com.syrenex

import com.syrenex.totp.TotpKey

/** One authenticator-eligible login: the item itself plus the key its code is computed from. */
data class TotpEntry(
    val login: LoginItem,
    val key: TotpKey,
)
