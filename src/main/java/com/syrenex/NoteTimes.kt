/*
 * Converts between epoch-millisecond reminder times and local calendar days, hours and minutes,
 * mostly in the system default zone. Overloads that take a zone let callers fix it. The picker
 * helpers carry a local day as UTC midnight, and atPickedDay reads that day back in UTC so the
 * date round-trips unchanged.
 */
package com.syrenex

/** Time helpers for the Notes reminder. */

fun reminderDay(at: Long, now: Long): ReminderDay = reminderDay(at, now, java.time.ZoneId.systemDefault())

fun reminderDay(at: Long, now: Long, zone: java.time.ZoneId): ReminderDay {
    // Both epochs are reduced to local dates, so 23:59 today and 00:01 tomorrow fall on different
    // days although they are two minutes apart.
    val d = java.time.Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
    val today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    return when (d) {
        today -> ReminderDay.TODAY
        today.plusDays(1) -> ReminderDay.TOMORROW
        else -> ReminderDay.OTHER
    }
}

/** Default new-reminder time: tomorrow 09:00 local. */
fun defaultReminderTime(now: Long): Long = defaultReminderTime(now, java.time.ZoneId.systemDefault())

/**
 * Takes now's local date, adds a day and sets 09:00, so 22:30 on the 5th gives 09:00 on the 6th in
 * that zone.
 */
fun defaultReminderTime(now: Long, zone: java.time.ZoneId): Long =
    java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(1)
        .atTime(9, 0).atZone(zone).toInstant().toEpochMilli()

/** System-local calendar year of an epoch. */
fun localYear(at: Long): Int =
    java.time.Instant.ofEpochMilli(at).atZone(java.time.ZoneId.systemDefault()).year

/** Today's local calendar day expressed at UTC-midnight, as the date picker uses it. */
fun pickerToday(): Long =
    java.time.LocalDate.now(java.time.ZoneId.systemDefault())
        .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()

/** A local epoch's calendar day re-expressed at UTC-midnight, as the date picker uses it. */
fun pickerDay(at: Long): Long =
    java.time.Instant.ofEpochMilli(at).atZone(java.time.ZoneId.systemDefault()).toLocalDate()
        .atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()

/**
 * Moves a local epoch onto the day picked as a UTC-midnight epoch, keeping its local
 * hour and minute (seconds dropped).
 */
fun atPickedDay(at: Long, utcDay: Long): Long {
    val zone = java.time.ZoneId.systemDefault()
    val timeOfDay = java.time.Instant.ofEpochMilli(at).atZone(zone).toLocalTime().withSecond(0).withNano(0)
    // Reading utcDay in UTC keeps the picked date; in a zone behind UTC, the system zone would
    // show the previous day.
    val pickedDate = java.time.Instant.ofEpochMilli(utcDay).atZone(java.time.ZoneOffset.UTC).toLocalDate()
    return pickedDate.atTime(timeOfDay).atZone(zone).toInstant().toEpochMilli()
}

fun localHour(at: Long): Int = java.time.Instant.ofEpochMilli(at).atZone(java.time.ZoneId.systemDefault()).hour

fun localMinute(at: Long): Int = java.time.Instant.ofEpochMilli(at).atZone(java.time.ZoneId.systemDefault()).minute

fun atPickedTime(at: Long, hour: Int, minute: Int): Long {
    val zone = java.time.ZoneId.systemDefault()
    val date = java.time.Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
    // Keeps at's local date and replaces its time with hour:minute, with seconds and nanoseconds
    // zeroed.
    return date.atTime(hour, minute).atZone(zone).toInstant().toEpochMilli()
}
