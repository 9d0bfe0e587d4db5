/*
 * Serializable snapshot of the whole vault: item lists, categories, deletion tombstones and the
 * TOTP ordering.
 */
package com.syrenex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills missing keys with empty lists or zero.
 */
@Serializable
data class VaultData(
    val logins: List<LoginItem> = emptyList(),
    val cards: List<CardItem> = emptyList(),
    val ids: List<IdItem> = emptyList(),
    val categories: List<Category> = emptyList(),
    val notes: List<NoteItem> = emptyList(),
    val deleted: List<Tombstone> = emptyList(),
    val totpOrder: List<String> = emptyList(),
    val totpOrderAt: Long = 0,
)
