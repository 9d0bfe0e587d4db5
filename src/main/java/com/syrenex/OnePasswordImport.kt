/*
 * Parses an export JSON tree of accounts, vaults and items into login, card, identity and note
 * lists with a skipped count, alongside a ZIP signature check, lenient JsonElement accessors and
 * calendar helpers.
 */
package com.syrenex

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

const val MAX_ONEPUX_DATA_BYTES = 64 * 1024 * 1024

/**
 * True only for the ZIP local-file-header signature; inputs under four bytes return false.
 */
fun isZip(head: ByteArray): Boolean =
    head.size >= 4 && head[0] == 0x50.toByte() && head[1] == 0x4B.toByte() &&
        head[2] == 0x03.toByte() && head[3] == 0x04.toByte()

fun parseOnePux(text: String, importedAt: Long): ImportOutcome {
    val root = runCatching {
        Json.parseToJsonElement(text)
    }.getOrNull()
    // Malformed JSON or a root without an "accounts" array is Unrecognized; an empty array still
    // yields a Success with empty lists.
    val accounts = root?.obj()?.get("accounts") as? JsonArray ?: return ImportOutcome.Unrecognized

    val logins = mutableListOf<LoginItem>()
    val cards = mutableListOf<CardItem>()
    val ids = mutableListOf<IdItem>()
    val notes = mutableListOf<NoteItem>()
    var skipped = 0

    for (account in accounts) {
        // Non-object entries and missing arrays are walked as empty, not counted as skipped.
        val vaults = (account as? JsonObject)?.get("vaults")?.arr() ?: emptyList()
        for (vault in vaults) {
            val items = (vault as? JsonObject)?.get("items")?.arr() ?: emptyList()
            for (item in items) {
                // A throwing read or a null result only increments skipped, so one bad item never
                // aborts the import.
                val read = runCatching { OnePasswordItems.read(item.obj(), importedAt) }
                if (read.isSuccess) {
                    // Notes get keyForNew(notes.size) before insertion: the first note uses 0, the
                    // second 1.
                    when (val value = read.getOrNull()) {
                        is OnePasswordItem.Login -> logins.add(value.login)
                        is OnePasswordItem.Card -> cards.add(value.card)
                        is OnePasswordItem.Id -> ids.add(value.id)
                        is OnePasswordItem.Note -> notes.add(
                            NoteItem(
                                title = value.title,
                                body = value.body,
                                colorKey = NoteColors.keyForNew(notes.size),
                                createdAt = importedAt,
                                modifiedAt = importedAt,
                            )
                        )
                        null -> skipped++
                    }
                } else {
                    skipped++
                }
            }
        }
    }
    return ImportOutcome.Success(ImportData(logins, cards, ids, skipped, notes))
}

internal fun JsonElement.obj(): JsonObject? = this as? JsonObject

internal fun JsonElement.arr(): List<JsonElement> = (this as? JsonArray) ?: emptyList()

/**
 * Non-primitives and JSON null both read as an empty string.
 */
internal fun JsonElement.str(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""

internal const val MIN_INSTANT = -31_557_014_167_219_200L
internal const val MAX_INSTANT = 31_556_889_864_403_199L

/**
 * Keeps the minus inside the width: pad(7, 2) is "07", pad(-5, 4) is "-005".
 */
fun pad(n: Long, width: Int): String {
    if (n < 0) {
        return "-" + (-n).toString().padStart(width - 1, '0')
    }
    return n.toString().padStart(width, '0')
}

// Converts a count of days since 1970-01-01 into (year, month, day) of the proleptic Gregorian calendar.
fun civilDate(epochDay: Long): Triple<Long, Long, Long> {
    // Shifts the epoch to 0000-03-01 so each computed year ends with its leap day; epochDay 0
    // gives 719,468.
    val z = epochDay + 719_468
    // Splits into 400-year eras of 146,097 days; subtracting 146,096 first floors negative z.
    val era = (if (z >= 0) z else z - 146_096) / 146_097
    val doe = z - era * 146_097
    // Year of era 0..399 after removing leap days; epochDay 0 gives doe 135,080 and yoe 369.
    val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365
    val y = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // Months count from March as 0; doy 306 gives mp 10, which maps to January.
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    val month = if (mp < 10) mp + 3 else mp - 9
    // January and February fall in the next year, so epochDay 0 becomes 1970-01-01.
    val year = y + if (month <= 2) 1 else 0
    return Triple(year, month, day)
}

fun daysInMonth(year: Long, month: Long): Long {
    // 2000 is leap and 1900 is not; unlisted month values, even out-of-range ones, return 31.
    val leap = (year % 4 == 0L) && (year % 100 != 0L || year % 400 == 0L)
    return when (month) {
        2L -> if (leap) 29 else 28
        4L, 6L, 9L, 11L -> 30
        else -> 31
    }
}
