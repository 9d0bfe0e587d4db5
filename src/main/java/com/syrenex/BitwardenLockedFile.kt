package com.syrenex

/** A locked official-Bitwarden `data.json`: a PBKDF2 master key unlocks the data. */
class BitwardenLockedFile(
    /** The PBKDF2 salt, used as its UTF-8 bytes. */
    val salt: String,
    val iterations: Int,
    /** Known-plaintext check EncString, opened before [data]. */
    val validation: String,
    /** The vault blob EncString. */
    val data: String,
)
