/*
 * Sealed result type for one imported row, so a when over it can cover every case without an else
 * branch.
 */
package com.syrenex

/* What an imported row produces: a login, a card, a secure note, or a skip.
 */
sealed interface AppRow {
    /**
     * urls defaults to null, which is distinct from an empty list.
     */
    data class Login(
        val urls: List<String>? = null,
        val fields: List<CustomField> = emptyList(),
        val totp: String = ""
    ) : AppRow

    data class Card(val card: CardItem) : AppRow
    data class Note(val title: String, val body: String) : AppRow
    data object Skip : AppRow
}
