/*
 * Holds the editable state of one note, seeded from its stored version or, for a new note, from
 * empty fields and a given color. The editor changes these fields and calls matchesSaved to
 * compare them with saved. Replacing saved with a newly stored note moves the baseline for later
 * comparisons.
 */
package com.syrenex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Working copy of a note being edited. Properties are Compose state so the bound fields
// recompose as they change.
@Stable
internal class NoteDraft(
    val id: String,
    stored: NoteItem?,
    // The color a new note takes; a stored note keeps its own.
    newColor: String,
) {
    /**
     * A new note starts with empty title and body, so it counts as empty until something is typed.
     */
    var title by mutableStateOf(stored?.title ?: "")
    var body by mutableStateOf(stored?.body ?: "")

    // Reminder time in epoch millis, or null for none.
    var reminderAt by mutableStateOf(stored?.reminderAt)

    // A stored note with a blank color key falls back to the default key.
    var colorKey by mutableStateOf(
        if (stored == null) newColor else stored.colorKey.takeIf { it.isNotBlank() } ?: NoteColors.DEFAULT_KEY,
    )
    var showText by mutableStateOf(stored?.showText ?: false)

    // The note as last saved; null when nothing has been saved yet.
    var saved by mutableStateOf(stored)
    var status by mutableStateOf(SaveStatus.NONE)

    // Set once the note is deleted.
    var deleted = false

    // A note with no title, no body and no reminder.
    val isEmpty: Boolean get() = title.isBlank() && body.isBlank() && reminderAt == null

    // Whether the open state equals the last saved note; an unsaved note matches when it is empty.
    fun matchesSaved(): Boolean {
        // An unsaved draft has nothing to compare against, so it counts as unchanged only when
        // empty; id, status and deleted are never compared. A blank saved color key compares as
        // the default key that the draft took for it.
        val last = saved ?: return isEmpty
        return last.title == title && last.body == body &&
            last.reminderAt == reminderAt &&
            last.colorKey.ifBlank { NoteColors.DEFAULT_KEY } == colorKey && last.showText == showText
    }
}
