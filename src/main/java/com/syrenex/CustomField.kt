/*
 * Serializable label/value pair that can be flagged sensitive and carries an id.
 */
package com.syrenex

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing sensitive field becomes false and a missing id gets a fresh newId()
 * value.
 */
@Serializable
data class CustomField(
    val label: String,
    val value: String,
    val sensitive: Boolean = false,
    val id: String = newId()
)
