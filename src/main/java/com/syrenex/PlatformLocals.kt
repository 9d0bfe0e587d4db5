/*
 * Publishes the platform and app locale to Compose, forwards back handling to the platform, and
 * percent-encodes and decodes URI components as UTF-8.
 */
package com.syrenex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.syrenex.sys.ByteSink
import com.syrenex.sys.systemLocale

import java.util.Locale

/**
 * The one gateway between the shared UI code and the OS the build target is running on. It is
 * provided once, at the composition root of each platform's build.
 */
val LocalPlatform: ProvidableCompositionLocal<Platform> = staticCompositionLocalOf<Platform> { error("No Platform provided") }

/**
 * The resolved app language that the in-app string resources load in. Defaults to [systemLocale].
 */
val LocalAppLocale: ProvidableCompositionLocal<Locale> = staticCompositionLocalOf { systemLocale() }

/**
 * The back affordance for the current platform, forwarded to [LocalPlatform].
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    // Reading this outside a composition that provides LocalPlatform throws, through the default
    // factory's error call.
    LocalPlatform.current.BackHandler(enabled, onBack)
}

/** Characters besides ASCII letters and digits that [uriEncode] leaves as they are. */
private const val URI_SAFE = "_-!.~'()*"

/** Percent-encoding: everything outside the URI-safe subset becomes `%XX` of its UTF-8 bytes. */
fun uriEncode(value: String): String = buildString {
    for (b in value.encodeToByteArray()) {
        // Masking with 0xFF makes the byte unsigned, so non-ASCII UTF-8 bytes never match the safe
        // ranges and are always escaped.
        val c = (b.toInt() and 0xFF).toChar()
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in URI_SAFE) append(c)
        else {
            append('%')
            // High nibble, then low nibble, in uppercase hex: 'é' is the bytes 0xC3 0xA9, so it
            // becomes %C3%A9.
            append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xF])
            append("0123456789ABCDEF"[b.toInt() and 0xF])
        }
    }
}

/** The inverse of [uriEncode]: decodes `%XX` escapes back to their bytes and the whole result as
 *  UTF-8. A `%` not followed by two hex digits is kept literally. */
fun uriDecode(value: String): String {
    if ('%' !in value) return value
    val out = ByteSink(value.length)
    var i = 0
    while (i < value.length) {
        // Both hex digits must exist inside the string, so a trailing '%4' falls through and stays
        // literal.
        if (value[i] == '%' && i + 2 < value.length) {
            val hi = value[i + 1].digitToIntOrNull(16)
            val lo = value[i + 2].digitToIntOrNull(16)
            if (hi != null && lo != null) {
                // For %C3 this writes 12*16+3 = 195; multibyte characters are rebuilt only at the
                // final UTF-8 decode.
                out.write(hi * 0x10 + lo)
                i += 3
                continue
            }
        }
        // Copies literal text up to the next '%' in one chunk; searching from i + 1 keeps an
        // undecodable '%' in that chunk, so the loop always advances.
        val lit = value.indexOf('%', i + 1).let { if (it < 0) value.length else it }
        out.write(value.substring(i, lit).encodeToByteArray())
        i = lit
    }
    return out.toByteArray().decodeToString()
}
