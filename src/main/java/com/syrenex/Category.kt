package com.syrenex

import kotlinx.serialization.Serializable

/** A vault folder. colorKey/iconKey are token identifiers; iconKey defaults to "folder". */
@Serializable
data class Category(
    val name: String,
    val colorKey: String? = null,
    val iconKey: String = "folder",
    /** Identifier; empty when absent. */
    val id: String = "",
    /** Last-modified timestamp; 0 when absent. */
    val modifiedAt: Long = 0L,
)
