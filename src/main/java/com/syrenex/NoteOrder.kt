/*
 * Orders notes for the list and finds the soonest pending reminder, both judged against the
 * caller's now.
 */
package com.syrenex

/** Ordering and soonest-reminder logic for the notes list. */
object NoteOrder {
    /** Upcoming reminders first (soonest at top), then the rest by most recently modified. */
    fun sorted(notes: List<NoteItem>, now: Long): List<NoteItem> {
        // Null reminders count as 0, so they and any reminder at or before now fall into rest.
        val (upcoming, rest) = notes.partition { (it.reminderAt ?: 0L) > now }
        return upcoming.sortedBy { it.reminderAt } + rest.sortedByDescending { it.modifiedAt }
    }

    /** Absolute epoch of the soonest future reminder, or null if none pending. */
    fun nextReminder(notes: List<NoteItem>, now: Long): Long? =
        notes.mapNotNull { it.reminderAt }.filter { it > now }.minOrNull()
}
