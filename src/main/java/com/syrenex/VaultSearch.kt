/*
 * Filters each kind of vault item against a search query. Every function trims the query, returns
 * the input list itself when the trimmed query is empty, and otherwise keeps items for which any
 * searched field contains the query, ignoring case. Cards and ids also match the display label
 * produced by the caller's typeLabel function.
 */
package com.syrenex

/**
 * List filtering: pure functions taking live item lists + the query.
 *
 * A sensitive custom field's value is never matched; its label still is.
 */
object VaultSearch {

    fun logins(all: List<LoginItem>, query: String): List<LoginItem> {
        // For example, "  visa " becomes "visa", and an all-space query counts as empty.
        val q = query.trim()
        if (q.isEmpty()) return all
        return all.filter {
            // The true argument is ignoreCase, so "GMAIL" matches a url containing "gmail.com".
            it.name.contains(q, true) || it.username.contains(q, true) ||
                it.url.contains(q, true) ||
                it.customFields.any { cf ->
                    cf.label.contains(q, true) || (!cf.sensitive && cf.value.contains(q, true))
                }
        }
    }

    // Match the shown type label and the raw type token.
    fun cards(all: List<CardItem>, query: String, typeLabel: (String) -> String): List<CardItem> {
        val q = query.trim()
        if (q.isEmpty()) return all
        return all.filter {
            // typeLabel is called once per card on every filter pass, so it should be cheap.
            it.bankLabel.contains(q, true) ||
                typeLabel(it.type).contains(q, true) ||
                it.type.contains(q, true) ||
                it.last4.contains(q, true) ||
                it.customFields.any { cf ->
                    cf.label.contains(q, true) || (!cf.sensitive && cf.value.contains(q, true))
                }
        }
    }

    fun ids(all: List<IdItem>, query: String, typeLabel: (String) -> String): List<IdItem> {
        val q = query.trim()
        if (q.isEmpty()) return all
        // Match the shown label and the raw type token.
        return all.filter {
            // Here too, typeLabel runs once per item whenever the query is not empty.
            typeLabel(it.type).contains(q, true) || it.type.contains(q, true) ||
                it.name.contains(q, true) || it.documentNumber.contains(q, true) ||
                it.nationality.contains(q, true) ||
                it.customFields.any { cf ->
                    cf.label.contains(q, true) || (!cf.sensitive && cf.value.contains(q, true))
                }
        }
    }

    fun categories(all: List<Category>, query: String): List<Category> {
        val q = query.trim()
        if (q.isEmpty()) return all
        // Only the category name is searched.
        return all.filter { it.name.contains(q, true) }
    }

    fun notes(all: List<NoteItem>, query: String): List<NoteItem> {
        val q = query.trim()
        if (q.isEmpty()) return all
        // The whole note body is scanned on each query, so long notes cost proportionally more.
        return all.filter {
            it.title.contains(q, true) || it.body.contains(q, true)
        }
    }
}
