/*
 * Builds secret-free fill targets from vault logins, skipping any login whose URL gives no host
 * from hostOf.
 */
package com.syrenex.autofill

import com.syrenex.LoginItem
import com.syrenex.totp.TotpKey

/** The autofill match targets for a vault, one per login with a host that actually has a password or an
 * authenticator code to fill. */
fun fillIdentitiesOf(logins: List<LoginItem>): List<FillIdentity> =
    logins.mapNotNull { item ->
        val host = hostOf(item.url) ?: return@mapNotNull null
        val hasPassword = item.password.isNotEmpty()
        // A code counts only when TotpKey.parse accepts the stored key, so a malformed key never
        // marks the login as fillable.
        val hasCode = TotpKey.parse(item.totp) != null
        if (!hasPassword && !hasCode) return@mapNotNull null
        FillIdentity(
            domain = host.removePrefix("www."),
            username = item.username,
            loginId = item.id,
            password = hasPassword,
            code = hasCode,
            favorite = item.favorite,
        )
    }
