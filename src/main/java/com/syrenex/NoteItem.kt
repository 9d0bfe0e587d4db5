package com.syrenex

import kotlinx.serialization.Serializable

/**
 * A single note with its title, body, optional reminder, color and timestamps.
 */
@Serializable
data class NoteItem(
    val id: String = newId(),
    val title: String = "",
    val body: String = "",
    /** Epoch millis the reminder is scheduled for; null when off. */
    val reminderAt: Long? = null,
    /** Key of the chosen note color; empty when none is set. */
    val colorKey: String = "",
    val createdAt: Long = 0L,
    val modifiedAt: Long = 0L,
    /** Whether the body text shows under the title. */
    val showText: Boolean = false,
)
