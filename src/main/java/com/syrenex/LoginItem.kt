/*
 * Holds one stored login entry as an immutable record that kotlinx.serialization can encode and
 * decode.
 */
package com.syrenex

import kotlinx.serialization.Serializable

/**
 * Every property after notes has a default, so input missing those keys still decodes, and a
 * missing id is filled by a fresh newId() call for each instance.
 */
@Serializable
data class LoginItem(
    val name: String,
    val username: String,
    val password: String,
    val url: String,
    val notes: String,
    val lastModified: String = "",
    val strength: Int = 0,
    val category: String? = null,
    val colorKey: String? = null,
    val id: String = newId(),
    val customFields: List<CustomField> = emptyList(),
    val modifiedAt: Long = 0,
    val categoryId: String? = null,
    val apps: List<String> = emptyList(),
    val totp: String = "",
    val favorite: Boolean = false,
    val favoriteAt: Long = 0,
)
