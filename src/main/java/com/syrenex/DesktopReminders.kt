/*
 * The desktop's Reminders: an in-process schedule with one waiting coroutine per note that has a
 * reminder in the future. At a reminder's time [notify] shows it; nothing is scheduled past the
 * process's life, and nothing asks the OS for permission.
 */
package com.syrenex

import androidx.compose.runtime.Composable
import com.syrenex.sys.epochMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DesktopReminders(private val notify: suspend (NoteItem) -> Unit) : Reminders {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val scheduled = HashMap<String, Job>()

    override fun sync(notes: List<NoteItem>) {
        clearAll()
        val now = epochMillis()
        notes.forEach { update(it, now) }
    }

    override fun update(note: NoteItem, now: Long) {
        remove(note.id)
        val at = note.reminderAt ?: return
        if (at <= now) return
        synchronized(scheduled) {
            scheduled[note.id] = scope.launch {
                delay(at - epochMillis())
                synchronized(scheduled) { scheduled.remove(note.id) }
                notify(note)
            }
        }
    }

    override fun remove(id: String) {
        synchronized(scheduled) { scheduled.remove(id) }?.cancel()
    }

    override fun clearAll() {
        synchronized(scheduled) { scheduled.values.toList().also { scheduled.clear() } }.forEach { it.cancel() }
    }

    // A desktop notification needs no permission and no exact-alarm right.
    override fun notificationsAllowed(): Boolean = true

    override fun canScheduleExact(): Boolean = true

    override fun ensureChannel() {}

    override fun needsNotificationPermission(): Boolean = false

    override fun canAskForNotifications(): Boolean = false

    override fun openNotificationSettings() {}

    override fun openExactAlarmSettings() {}

    @Composable
    override fun rememberNotificationPermissionRequest(onResult: (Boolean) -> Unit): () -> Unit = { onResult(true) }
}
