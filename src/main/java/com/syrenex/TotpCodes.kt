/*
 * Runs logins through vault search, keeps only those whose stored key parses into a TotpEntry, and
 * then reorders them by a saved list of ids. count applies the same parse test to every login and
 * ignores search.
 */
package com.syrenex

import com.syrenex.totp.TotpKey

/**
 * Pure derivation of the authenticator list: which logins carry a usable key, in what order, under
 * what search.
 */
object TotpCodes {

    /**
     * Every entry an authenticator can show, in the vault's saved order.
     *
     * A login without a parseable key is a login without a code. It never reaches a row.
     */
    fun entries(logins: List<LoginItem>, query: String = "", order: List<String> = emptyList()): List<TotpEntry> {
        val found = VaultSearch.logins(logins, query).mapNotNull { login ->
            TotpKey.parse(login.totp)?.let { TotpEntry(login, it) }
        }
        return inOrder(found, order)
    }

    /**
     * Arrange [entries] by the ids in [order]. Ids that are not in the list keep their relative
     * position and sort after the ones that are.
     */
    fun inOrder(entries: List<TotpEntry>, order: List<String>): List<TotpEntry> {
        if (order.isEmpty()) return entries
        val rank = HashMap<String, Int>(order.size)
        // getOrPut keeps the first index of a duplicated id, so the order ["b","a","b"] ranks b at
        // 0, not 2.
        order.forEachIndexed { index, id -> rank.getOrPut(id) { index } }
        // sortedBy is stable, so every unranked entry shares Int.MAX_VALUE, keeps its incoming
        // order and comes after the ranked ones.
        return entries.sortedBy { rank[it.login.id] ?: Int.MAX_VALUE }
    }

    /** How many logins the vault could authenticate, ignoring search. */
    fun count(logins: List<LoginItem>): Int = logins.count { TotpKey.parse(it.totp) != null }
}
