/*
 * Models an imported item as a sealed interface, so a `when` over it must handle all four
 * categories: login, card, identity and note.
 */
package com.syrenex

/** A single imported item: its category plus the fields the importer needs. */
sealed interface OnePasswordItem {
    data class Login(val login: LoginItem) : OnePasswordItem
    data class Card(val card: CardItem) : OnePasswordItem
    data class Id(val id: IdItem) : OnePasswordItem

    /** A Secure Note: its title and its full text. */
    data class Note(val title: String, val body: String) : OnePasswordItem
}
