/*
 * The three shapes an imported LastPass item can take, each wrapping a converted app record.
 */
package com.syrenex

/**
 * One LastPass item, already mapped to the app's model.
 * Pure data — no UI dependencies.
 */
sealed interface LastPassItem {
    data class Card(val card: CardItem) : LastPassItem
    data class Id(val id: IdItem) : LastPassItem
    data class Note(val title: String, val body: String) : LastPassItem
}
