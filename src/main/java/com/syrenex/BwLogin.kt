package com.syrenex

import kotlinx.serialization.Serializable

/**
 * One login item in a Bitwarden export.
 */
@Serializable
internal class BwLogin(
    val username: String? = null,
    val password: String? = null,
    val uris: List<BwUri> = emptyList(),
    val totp: String? = null,
)
