/*
 * Checks that VaultSearch.logins, queried with "bank", keeps only the Bank login even though the
 * case differs, and returns an empty list for a query that nothing contains.
 */
package com.syrenex

import kotlin.test.Test
import kotlin.test.assertEquals

class VaultSearchTest {
    @Test
    fun findsLoginsByName() {
        val logins = listOf(
            LoginItem("Mail", "ann", "", "mail.example.org", ""),
            LoginItem("Bank", "ann", "", "bank.example.com", ""),
        )
        assertEquals(listOf("Bank"), VaultSearch.logins(logins, "bank").map { it.name })
        assertEquals(emptyList(), VaultSearch.logins(logins, "nothing"))
    }
}
