/*
 * Checks when saveDraft writes a note and notifies reminders, and the date helpers behind the
 * reminder picker. The platform is a proxy that answers only getReminders. That call returns a
 * second proxy, which records each NoteItem passed to update and returns null for every method.
 * Any other platform call fails with the method's name.
 */
package com.syrenex

import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class NoteEditorTest {
    private val updated = mutableListOf<NoteItem>()

    /** A platform whose only working part is a reminders list that records each update. */
    private val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Platform::class.java)) { _, method, _ ->
        when (method.name) {
            "getReminders" -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Reminders::class.java)) { _, m, args ->
                if (m.name == "update") updated += args[0] as NoteItem
                null
            }
            else -> error(method.name)
        }
    } as Platform

    private val repository = JsonFileVaultRepository(File(Files.createTempDirectory("notes").toFile(), "vault.enc"), SessionKeys())
        .apply { createVault("pw") }

    @Test
    fun saveDraftSavesChangesOnlyAndNothingOnceDeleted() = runBlocking {
        // A new draft with nothing typed but a colour is not saved.
        val draft = NoteDraft("n1", null, "forest")
        saveDraft(draft, repository, platform)
        assertEquals(emptyList(), repository.vault.value.notes, "an empty new note is not written")

        draft.title = "Milk"
        // Once a reminder is set, saving writes the note and passes it to reminders.update.
        draft.reminderAt = 1_000L
        saveDraft(draft, repository, platform)
        val saved = repository.vault.value.notes.single()
        assertEquals(listOf("Milk", "forest"), listOf(saved.title, saved.colorKey))
        assertEquals(listOf(saved), updated)
        assertEquals(SaveStatus.SAVED, draft.status)

        // An unchanged save writes nothing; once the draft is marked deleted, the edited body is
        // neither written nor sent to reminders.
        saveDraft(draft, repository, platform)
        draft.body = "and eggs"
        draft.deleted = true
        saveDraft(draft, repository, platform)
        assertEquals(listOf(saved), repository.vault.value.notes)
        assertEquals(1, updated.size)
    }

    @Test
    fun reminderDaysAndPickerTimes() {
        val zone = ZoneId.of("America/New_York")
        fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()
        // One minute before midnight, with New York's clocks going forward that night.
        val now = at("2026-03-07T23:59")
        assertEquals(ReminderDay.TODAY, reminderDay(at("2026-03-07T00:00"), now, zone))
        assertEquals(ReminderDay.TOMORROW, reminderDay(at("2026-03-08T00:01"), now, zone))
        assertEquals(ReminderDay.OTHER, reminderDay(at("2026-03-09T09:00"), now, zone))
        // The night the clocks go forward is 23 hours long; tomorrow 09:00 is still 09:00.
        assertEquals(at("2026-03-08T09:00"), defaultReminderTime(now, zone))

        // Uses the system zone and clock: moving a reminder to the picker's today at 07:30 must
        // read back as that day, hour and minute.
        val reminder = defaultReminderTime(System.currentTimeMillis())
        val moved = atPickedTime(atPickedDay(reminder, pickerToday()), 7, 30)
        assertEquals(pickerToday(), pickerDay(moved))
        assertEquals(listOf(7, 30), listOf(localHour(moved), localMinute(moved)))
    }
}
