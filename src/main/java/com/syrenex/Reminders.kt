/*
 * Declares the reminder operations the app calls for notes, from scheduling and cancelling to
 * checking and opening notification and exact-alarm settings, plus a Compose-bound permission
 * launcher.
 */
package com.syrenex

import androidx.compose.runtime.Composable

/**
 * The platform's reminder scheduling for notes, behind an interface.
 */
interface Reminders {
    /**
     * Defaults to true, so only implementations that override it report reminders as unsupported.
     */
    val supported: Boolean
        get() = true

    fun sync(notes: List<NoteItem>)

    fun update(note: NoteItem, now: Long)

    fun remove(id: String)

    fun clearAll()

    fun notificationsAllowed(): Boolean

    fun canScheduleExact(): Boolean

    fun ensureChannel()

    fun needsNotificationPermission(): Boolean

    fun canAskForNotifications(): Boolean

    fun openNotificationSettings()

    fun openExactAlarmSettings()

    /** Returns a launcher that asks for notification permission and reports the outcome. */
    @Composable
    fun rememberNotificationPermissionRequest(onResult: (Boolean) -> Unit): () -> Unit
}
