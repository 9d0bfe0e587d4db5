/*
 * Holds at most one pending note-open in a process-wide state flow, so a later request overwrites
 * one not yet consumed.
 */
package com.syrenex

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A pending request to open a specific note. The target id is set with [request]; whoever
 * collects [noteId] handles it and calls [consume]. Null = no pending open.
 */
object PendingNoteOpen {
    private val _noteId = MutableStateFlow<String?>(null)
    val noteId: StateFlow<String?> = _noteId.asStateFlow()

    /**
     * Requesting the same id again while it is still pending emits nothing, because a StateFlow
     * skips equal values.
     */
    fun request(id: String) { _noteId.value = id }
    fun consume() { _noteId.value = null }
}
