/*
 * Turns a scanned authenticator export into vault changes in two steps. First, plan picks one
 * target per key. Then changes applies those targets, pairing keys and targets by position, so
 * both lists must come from the same batch. Keys whose secret is already in the vault, or appeared
 * earlier in the scan, are marked Exists. Every other decodable key goes into a blank-code login
 * that looks like the same service, or else becomes a new login.
 */
package com.syrenex

import com.syrenex.autofill.hostOf
import com.syrenex.totp.ExportBatch
import com.syrenex.totp.ExportedKey
import com.syrenex.totp.TotpKey

/** Decides where decoded codes land. */
object AuthenticatorImport {
    /**
     * One [ImportTarget] per key, in scan order.
     *
     * Keys this build cannot decode are [ImportTarget.Unsupported].
     */
    fun plan(batch: ExportBatch, logins: List<LoginItem>): List<ImportTarget> {
        // Logins whose totp field does not parse are left out here, so their content never counts
        // as a duplicate.
        val vaultKeys = logins.mapNotNull { TotpKey.parse(it.totp) }
        val fromScan = ArrayList<TotpKey>()
        // Holds the ids of logins already chosen as targets, so two keys from one scan never go
        // into the same login.
        val taken = LinkedHashSet<String>()
        return batch.keys.map { exported ->
            val key = exported.key // null when this build cannot decode the scheme
            when {
                key == null -> ImportTarget.Unsupported
                vaultKeys.any { it.sameSecretAs(key) } -> ImportTarget.Exists
                fromScan.any { it.sameSecretAs(key) } -> ImportTarget.Exists // same key scanned twice
                else -> {
                    fromScan.add(key)
                    // singleOrNull returns null both when no login matches and when several do, so
                    // an ambiguous match becomes a new login rather than a guess.
                    val match = logins.singleOrNull { login ->
                        login.id !in taken && login.totp.isBlank() && matches(exported, login)
                    }
                    if (match == null) ImportTarget.New else ImportTarget.Into(match.id).also { taken.add(match.id) }
                }
            }
        }
    }

    /** A login may receive the code only if it looks like the same service. */
    fun matches(exported: ExportedKey, login: LoginItem): Boolean {
        // The one thing that ties a code to a login here is the service, so without one of these
        // there is nothing to match on.
        val site = simple(exported.issuer)
        if (site.isEmpty()) return false
        // The host's last label is dropped and each remaining label is compared. For a host of
        // mail.example.com, the labels mail and example are checked, so an issuer of Example
        // matches.
        val sites = hostOf(login.url)?.split('.')?.dropLast(1)
            ?: emptyList()
        val named = simple(login.name) == site || sites.any { simple(it) == site }
        if (!named) return false
        val account = exported.account.trim()
        // The account narrows further, but only when the code has one.
        return account.isEmpty() || login.username.trim().equals(account, ignoreCase = true)
    }

    /**
     * Lowercases the text and keeps only letters and digits, so "Git-Hub" and "github" compare
     * equal.
     */
    private fun simple(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }

    fun changes(
        batch: ExportBatch,
        targets: List<ImportTarget>,
        logins: List<LoginItem>,
        unnamed: String,
    ): Pair<Map<String, String>, List<LoginItem>> {
        val vaultKeys = logins.mapNotNull { TotpKey.parse(it.totp) }
        val attachments = LinkedHashMap<String, String>()
        val newLogins = ArrayList<LoginItem>()
        // zip stops at the shorter list, so any keys beyond the given targets are ignored.
        batch.keys.zip(targets).forEach { (exported, target) ->
            val link = exported.link ?: return@forEach
            val key = exported.key ?: return@forEach
            if (target !is ImportTarget.New && target !is ImportTarget.Into) return@forEach
            // Skip codes whose secret is already in the vault.
            if (vaultKeys.any { it.sameSecretAs(key) }) return@forEach
            // A chosen target that has since been emptied falls back to a new row: never drop a code.
            val attachTo = (target as? ImportTarget.Into)?.loginId?.takeIf { id ->
                logins.any { it.id == id && it.totp.isBlank() }
            }
            if (attachTo != null) attachments[attachTo] = link else newLogins.add(newLogin(exported, link, unnamed))
        }
        return attachments to newLogins
    }

    /**
     * With issuer Acme and account bob, the login is named Acme with username bob. With no issuer,
     * it is named bob with a blank username. With neither, it takes the unnamed label.
     */
    private fun newLogin(exported: ExportedKey, link: String, unnamed: String) = LoginItem(
        name = exported.issuer.ifEmpty { exported.account.ifEmpty { unnamed } },
        // Without an issuer the account becomes the name, so it is not repeated as the username.
        username = if (exported.issuer.isEmpty()) "" else exported.account,
        password = "",
        url = "",
        notes = "",
        totp = link,
    )
}
