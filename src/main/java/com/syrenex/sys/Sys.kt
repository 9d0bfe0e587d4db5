/*
 * Gathers JVM helpers for time, coroutine dispatch, locking, peeking at streams, locale
 * formatting, Unicode normalization, hostname IDNA, Base64 and UUIDs. Each one hands its work to a
 * standard library call. Only peek does work of its own: it returns a buffered stream that has
 * been rewound to where it started.
 */
package com.syrenex.sys

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.IDN
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

// ── Time & concurrency ────────────────────────────────────────────────────────────

fun epochMillis(): Long = System.currentTimeMillis()

/**
 * Read on every access, it returns the shared IO dispatcher used for blocking file and network
 * work.
 */
val ioDispatcher: CoroutineDispatcher get() = Dispatchers.IO

/** Runs [block] while holding the monitor of [lock]. */
inline fun <T> withLock(
    lock: Any,
    block: () -> T,
): T = synchronized(lock) { block() }

// ── Streams ───────────────────────────────────────────────────────────────────────

fun bytesInputStream(bytes: ByteArray): InputStream = ByteArrayInputStream(bytes)

/** Returns the first [count] bytes and a stream that replays them. */
fun peek(
    input: InputStream,
    count: Int,
): Pair<ByteArray, InputStream> {
    // Reuses an existing BufferedInputStream so its read position stays consistent; otherwise
    // wraps the input in an 8 KiB buffer, which supports mark and reset.
    val buffered = if (input is BufferedInputStream) input else BufferedInputStream(input, 8192)
    // The read limit equals count, so reset is still valid after exactly count bytes have been
    // read.
    buffered.mark(count)
    val head = ByteArray(count)
    var filled = 0
    // A single read may return fewer bytes than asked, so this loops until count bytes or end of
    // stream; peeking 4 from a 3-byte stream gives a 3-byte head.
    while (filled < head.size) {
        val read = buffered.read(head, filled, head.size - filled)
        if (read < 0) break
        filled += read
    }
    // Rewinds to the mark so the returned stream yields the peeked bytes again before the rest.
    buffered.reset()
    return head.copyOf(filled) to buffered
}

/** All of [input] up to [max] bytes, or null when it holds more. */
fun readAtMost(
    input: InputStream,
    max: Int,
): ByteArray? {
    val bytes = input.readNBytes(max)
    return if (input.read() < 0) bytes else null
}

// ── Locale & i18n ─────────────────────────────────────────────────────────────────

fun systemLocale(): Locale = Locale.getDefault()

/**
 * An ill-formed tag does not throw; forLanguageTag drops whatever it cannot parse.
 */
fun localeOf(tag: String): Locale = Locale.forLanguageTag(tag)

fun languageTag(locale: Locale): String = locale.toLanguageTag()

fun languageCode(locale: Locale): String = locale.language

fun uppercaseIn(
    text: String,
    locale: Locale,
): String = text.uppercase(locale)

/** A `java.text.SimpleDateFormat` pattern ("dd-MM-yyyy") rendered for the given locale. */
fun formatDatePattern(
    pattern: String,
    locale: Locale,
    epochMillis: Long,
): String = SimpleDateFormat(pattern, locale).format(Date(epochMillis))

/** The locale's own medium-length date rendering. */
fun formatMediumDate(
    epochMillis: Long,
    locale: Locale,
): String =
    DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(locale)
        .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

/** Today's date in ISO form (`yyyy-MM-dd`). Not localized. */
fun todayIsoDate(): String = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

// ── Text ──────────────────────────────────────────────────────────────────────────

/** Unicode decomposition (NFD) — accents become combining marks, separated from their base letter. */
fun decomposed(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD)

/** Canonical composition (NFC). */
fun composed(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFC)

/** IDNA ASCII form of a hostname. */
fun idnToAscii(host: String): String = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED)

// ── Encoding ──────────────────────────────────────────────────────────────────────

fun decodeBase64(text: String): ByteArray = Base64.getDecoder().decode(text)

fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

// ── UUID ──────────────────────────────────────────────────────────────────────────

fun randomUuid(): String = UUID.randomUUID().toString()

/**
 * nameUUIDFromBytes makes a version-3 UUID from an MD5 hash, so the same bytes always give the
 * same string.
 */
fun nameUuidOf(bytes: ByteArray): String = UUID.nameUUIDFromBytes(bytes).toString()

val UUID.mostBits: Long get() = mostSignificantBits

val UUID.leastBits: Long get() = leastSignificantBits

/**
 * fromString throws IllegalArgumentException when the text is not in UUID form.
 */
fun bleUuidOf(text: String): UUID = UUID.fromString(text)
