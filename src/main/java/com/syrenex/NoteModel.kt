/*
 * Turns a reminder timestamp into display text. Each formatter picks a skeleton, the platform
 * expands it into the locale's pattern, and formatDatePattern renders the timestamp with that
 * pattern. reminderLabel joins these results with the today or tomorrow strings and must run
 * inside composition, because it reads LocalPlatform and string resources.
 */
package com.syrenex

import androidx.compose.runtime.Composable
import com.syrenex.res.Res
import com.syrenex.res.note_reminder_today
import com.syrenex.res.note_reminder_tomorrow
import com.syrenex.sys.epochMillis
import com.syrenex.sys.formatDatePattern
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * The time of day, honoring the platform 24-hour preference. The flag only chooses the
 * skeleton ("Hm"/"hma"); the platform turns it into the locale's pattern.
 */
fun formatReminderTime(platform: Platform, at: Long, locale: Locale): String {
    val skeleton = if (platform.is24HourClock()) "Hm" else "hma"
    return formatDatePattern(platform.bestDateTimePattern(locale, skeleton), locale, at)
}

/**
 * The calendar date in the locale's own order. The year shows only when it differs from
 * the current year, or when [alwaysYear] is set.
 */
fun formatReminderDate(platform: Platform, at: Long, locale: Locale, alwaysYear: Boolean = false): String {
    // The year check reads the clock through epochMillis() rather than taking a now argument, so
    // it can disagree with the now that reminderLabel passes to reminderDay.
    val skeleton = if (alwaysYear || localYear(at) != localYear(epochMillis())) "EEEdMMMy" else "EEEdMMM"
    return formatDatePattern(platform.bestDateTimePattern(locale, skeleton), locale, at)
}

/**
 * The reminder's time, labelled as today or tomorrow where it applies, otherwise
 * preceded by its date.
 */
@Composable
fun reminderLabel(at: Long, now: Long, locale: Locale): String {
    val platform = LocalPlatform.current
    val time = formatReminderTime(platform, at, locale)
    return when (reminderDay(at, now)) {
        ReminderDay.TODAY -> stringResource(Res.string.note_reminder_today, time)
        ReminderDay.TOMORROW -> stringResource(Res.string.note_reminder_tomorrow, time)
        // alwaysYear keeps its default of false here, so the year shows only when the reminder
        // falls in another year.
        ReminderDay.OTHER -> formatReminderDate(platform, at, locale) + " · " + time
    }
}
