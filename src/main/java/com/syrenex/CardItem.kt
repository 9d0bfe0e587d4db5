/*
 * Holds one stored payment card as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.syrenex

import kotlinx.serialization.Serializable

/**
 * When decoding, any field with a default may be missing from the input and takes that default,
 * including a fresh newId() value.
 */
@Serializable
data class CardItem(
    val bankLabel: String,
    val type: String,
    val last4: String,
    val fullNumber: String,
    val expiry: String,
    val cvv: String,
    val holder: String,
    val notes: String = "",
    val colorKey: String? = null,
    val id: String = newId(),
    val customFields: List<CustomField> = emptyList(),
    val modifiedAt: Long = 0L
)
