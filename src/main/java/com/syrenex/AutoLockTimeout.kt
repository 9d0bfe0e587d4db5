/*
 * Lists the auto-lock delays on offer, each pairing a localized label resource with its delay in
 * milliseconds. Entries are declared from shortest to longest, and NEVER uses Long.MAX_VALUE, the
 * largest delay a Long can hold.
 */
package com.syrenex

import com.syrenex.res.*
import org.jetbrains.compose.resources.StringResource

enum class AutoLockTimeout(val labelRes: StringResource, val millis: Long) {
    IMMEDIATELY(Res.string.auto_lock_immediately, 0L),
    THIRTY_SECONDS(Res.string.auto_lock_30_sec, 30_000L),
    ONE_MINUTE(Res.string.auto_lock_1_min, 60_000L),
    THREE_MINUTES(Res.string.auto_lock_3_min, 180_000L),
    FIVE_MINUTES(Res.string.auto_lock_5_min, 300_000L),
    TEN_MINUTES(Res.string.auto_lock_10_min, 600_000L),
    FIFTEEN_MINUTES(Res.string.auto_lock_15_min, 900_000L),
    ONE_HOUR(Res.string.auto_lock_1_hour, 3_600_000L),
    THREE_HOURS(Res.string.auto_lock_3_hours, 10_800_000L),
    NEVER(Res.string.auto_lock_never, Long.MAX_VALUE),
}
