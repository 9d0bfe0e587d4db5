/*
 * Renders one grid cell: takes the item at the index as a NoteItem and shows it in a
 * NoteLetterCard with the shared timestamp.
 */
package com.syrenex

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class NotesGridItemContent(
    private val items: List<Any>,
    private val now: Long,
    private val onOpenNote: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every element of items must be a NoteItem, or this cast throws.
        val note = items[index] as NoteItem
        // The callback is kept across recompositions until onOpenNote or the note changes.
        val onOpen = remember(onOpenNote, note) { { onOpenNote(note.id) } }
        NoteLetterCard(note, now, onOpen)
    }
}
