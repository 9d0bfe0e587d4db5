/*
 * Generates random passwords from selectable character classes, estimates the strength of any
 * password, and renders the Compose controls and meter for both. The controls hold no state:
 * PasswordGeneratorControls reports each edit through onOptionsChange, and the parent keeps the
 * PasswordOptions. generatePassword turns those options into a string using enabledSets and
 * Crypto.nextInt. passwordStrength scores a string independently of the options, with
 * looksSequential as one of its penalties, and PasswordStrengthMeter maps the result to a bar
 * count, a color and a label. The length constants bound both the slider and generatePassword, and
 * toggleSet keeps at least one class enabled.
 */
package com.syrenex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.syrenex.crypto.Crypto
import com.syrenex.res.Res
import com.syrenex.res.pwgen_avoid_similar
import com.syrenex.res.pwgen_digits
import com.syrenex.res.pwgen_length
import com.syrenex.res.pwgen_lowercase
import com.syrenex.res.pwgen_symbols
import com.syrenex.res.pwgen_uppercase
import com.syrenex.res.strength_good
import com.syrenex.res.strength_medium
import com.syrenex.res.strength_strong
import com.syrenex.res.strength_very_weak
import com.syrenex.res.strength_weak

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

import kotlin.math.log2
import kotlin.math.roundToInt

/** Allowed range for the generated password length. */
const val PASSWORD_MIN_LENGTH = 8
/**
 * Both the slider range and the clamp in generatePassword read these bounds, so changing them
 * changes both together.
 */
const val PASSWORD_MAX_LENGTH = 64
const val PASSWORD_DEFAULT_LENGTH = 16

/** A master password must be at least this long. */
const val MASTER_PASSWORD_MIN_LENGTH = 8

// Character pools.
const val PASSWORD_SYMBOLS = "!@#%&*?-_"

// Visually confusable characters, hidden when “avoid similar” is on.
private val SIMILAR_CHARS = setOf('l', '1', 'I', 'O', '0', 'o')

/** Non-empty character pools enabled by [options], with similar chars removed. */
private fun enabledSets(options: PasswordOptions): List<List<Char>> {
    // Pools are added in a fixed order (upper, lower, digits, symbols), and generatePassword seeds
    // one character from each in that same order before shuffling.
    val sets = buildList {
        if (options.upper) add(('A'..'Z').toList())
        if (options.lower) add(('a'..'z').toList())
        if (options.digits) add(('0'..'9').toList())
        if (options.symbols) add(PASSWORD_SYMBOLS.toList())
    }
    return sets.map { set -> if (options.avoidSimilar) set.filterNot { it in SIMILAR_CHARS } else set }
        .filter { it.isNotEmpty() }
}

/**
 * Generates a random password using [Crypto.nextInt]. For each
 * enabled character class it places one character from that class (so every
 * selected class is guaranteed to appear), fills the rest from the combined
 * pool, and Fisher–Yates shuffles the result. Yields an empty string if no
 * class is enabled.
 */
fun generatePassword(options: PasswordOptions): String {
    // The empty check runs before the length is clamped, so any requested length yields an empty
    // string when every class is off.
    val sets = enabledSets(options)
    if (sets.isEmpty()) return ""
    val pool = sets.flatten()
    // An out-of-range length is clamped rather than rejected: 4 becomes 8 and 100 becomes 64.
    val length = options.length.coerceIn(PASSWORD_MIN_LENGTH, PASSWORD_MAX_LENGTH)

    val out = ArrayList<Char>(length)
    // There are at most four classes and the length is at least 8, so every enabled class always
    // gets its seeded character here.
    for (set in sets) {
        if (out.size >= length) break
        out.add(set[Crypto.nextInt(set.size)])
    }
    // The remaining slots draw from the flattened pool, so larger classes are proportionally more
    // likely. For example, length 16 with all four classes and avoidSimilar on seeds 4 characters
    // and draws the other 12 from a 65-character pool.
    while (out.size < length) out.add(pool[Crypto.nextInt(pool.size)])
    // Fisher–Yates shuffle.
    for (i in out.size - 1 downTo 0) {
        val j = Crypto.nextInt(i + 1)
        val tmp = out[i]; out[i] = out[j]; out[j] = tmp
    }
    return out.joinToString("")
}

/**
 * The generator controls: a length slider plus a toggle per character class.
 * The parent owns [options] and [onOptionsChange]; this composable does no
 * generation itself.
 */
@Composable
fun PasswordGeneratorControls(
    options: PasswordOptions,
    onOptionsChange: (PasswordOptions) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(Res.string.pwgen_length),
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                options.length.toString(),
                color = MaterialTheme.colorScheme.primary,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The slider emits fractional values while dragging. Rounding plus the inequality check
        // means onOptionsChange fires only when the whole-number length changes, so moving from
        // 16.2 to 16.4 emits nothing.
        Slider(
            value = options.length.toFloat(),
            onValueChange = { v ->
                val steps = v.roundToInt().coerceIn(PASSWORD_MIN_LENGTH, PASSWORD_MAX_LENGTH)
                if (steps != options.length) onOptionsChange(options.copy(length = steps))
            },
            modifier = Modifier.handCursor(),
            valueRange = PASSWORD_MIN_LENGTH.toFloat()..PASSWORD_MAX_LENGTH.toFloat(),
        )
        // Class toggles go through toggleSet, so switching off the last enabled class is dropped.
        // Because checked is read back from options, that switch simply stays on.
        GenToggleRow(stringResource(Res.string.pwgen_uppercase), options.upper) {
            toggleSet(onOptionsChange, options.copy(upper = it))
        }
        GenToggleRow(stringResource(Res.string.pwgen_lowercase), options.lower) {
            toggleSet(onOptionsChange, options.copy(lower = it))
        }
        GenToggleRow(stringResource(Res.string.pwgen_digits), options.digits) {
            toggleSet(onOptionsChange, options.copy(digits = it))
        }
        GenToggleRow(stringResource(Res.string.pwgen_symbols), options.symbols) {
            toggleSet(onOptionsChange, options.copy(symbols = it))
        }
        GenToggleRow(stringResource(Res.string.pwgen_avoid_similar), options.avoidSimilar) {
            // Toggling similar-avoidance can never empty a pool, so no guard.
            onOptionsChange(options.copy(avoidSimilar = it))
        }
    }
}

/**
 * Estimates how strong a password is from entropy over the classes it
 * actually uses, then applies penalties: short length, fully sequential
 * passwords (`1234`, `abcd`, `qwerty`), and heavy repetition.
 */
fun passwordStrength(password: String): PasswordStrength {
    if (password.isEmpty()) return PasswordStrength.VERY_WEAK
    val distinct = password.toSet().size
    // A single repeated character ("aaaaaaaa") is trivially guessed.
    if (distinct == 1) return PasswordStrength.VERY_WEAK

    // The pool adds a fixed size for each class present, and any character that is not a letter or
    // digit counts toward a 32-symbol class.
    var pool = 0
    if (password.any { it in 'a'..'z' }) pool += 26
    if (password.any { it in 'A'..'Z' }) pool += 26
    if (password.any { it.isDigit() }) pool += 10
    if (password.any { !it.isLetterOrDigit() }) pool += 32
    // Letters outside a–z and A–Z match none of the checks, so a password made only of such
    // letters falls back to 26.
    if (pool == 0) pool = 26

    // For "Password1": the pool is 62, and 9 × log2(62) ≈ 53.6. It has 8 distinct characters out
    // of 9, so no repetition penalty applies, and it rates FAIR.
    var entropy = password.length * log2(pool.toDouble())
    if (looksSequential(password)) entropy *= 0.4
    // Heavy repetition shrinks the effective alphabet an attacker must search.
    val repetition = distinct.toDouble() / password.length
    // For "abababab": 8 × log2(26) ≈ 37.6. The ratio is 2/8 = 0.25, so the entropy becomes ≈ 22.6,
    // which is VERY_WEAK.
    if (repetition < 0.5) entropy *= 0.6
    // Short passwords stay weak no matter how "random" they look.
    if (password.length < 6) entropy = minOf(entropy, 20.0)

    // For "Ab1!x": the pool is 94, and 5 × 6.55 ≈ 32.8, capped to 20. For "abcdef": 6 × 4.70 ≈
    // 28.2, times 0.4 ≈ 11.3. Both are VERY_WEAK.
    return when {
        entropy < 28 -> PasswordStrength.VERY_WEAK
        entropy < 40 -> PasswordStrength.WEAK
        entropy < 60 -> PasswordStrength.FAIR
        entropy < 80 -> PasswordStrength.GOOD
        else -> PasswordStrength.STRONG
    }
}

/** True if a password of at least 4 characters is, as a whole, part of a
 *  digit, alphabet or keyboard row run (either direction), or a strictly
 *  ascending/descending character sequence (e.g. `1234`, `abcd`, `qwerty`). */
private fun looksSequential(password: String): Boolean {
    // Passwords under 4 characters are never sequential, so "abc" is penalised only by the
    // short-length cap.
    if (password.length < 4) return false
    val lower = password.lowercase()
    val runs = listOf("0123456789", "abcdefghijklmnopqrstuvwxyz", "qwertyuiop", "asdfghjkl", "zxcvbnm")
    for (row in runs) {
        // Rows are matched against the lowercased text, so "QWERTY" and "ytrewq" both count. The
        // whole password must be a substring of a row, so "qwerty1" does not.
        if (row.contains(lower) || row.contains(lower.reversed())) return true
    }
    var ascending = true
    var descending = true
    // The step check compares raw character codes in their original case. It therefore catches
    // runs outside the rows, such as "@ABC", where each code is one above the last.
    for (i in 1 until password.length) {
        val d = password[i] - password[i - 1]
        if (d != 1) ascending = false
        if (d != -1) descending = false
    }
    return ascending || descending
}

/** A small 5-segment color meter plus a label for [strength]. */
@Composable
fun PasswordStrengthMeter(strength: PasswordStrength, modifier: Modifier = Modifier) {
    Column(modifier) {
        val tint = strengthColor(strength)
        // The bar count depends on PasswordStrength's declaration order, and repeat(5) assumes
        // exactly five levels.
        val filled = strength.ordinal + 1 // VERY_WEAK=1 ... STRONG=5
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            repeat(5) { i ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(
                            if (i < filled) tint
                            else MaterialTheme.colorScheme.outline.copy(alpha = 0.25f)
                        )
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            stringResource(strengthLabelRes(strength)),
            color = tint,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Each level has one fixed tint, independent of the theme, which is shared by the filled bars and
 * the label text.
 */
private fun strengthColor(s: PasswordStrength): Color = when (s) {
    PasswordStrength.VERY_WEAK -> Color(0xFFB3261E)
    PasswordStrength.WEAK -> Color(0xFFC0612A)
    PasswordStrength.FAIR -> Color(0xFFC79A3A)
    PasswordStrength.GOOD -> Color(0xFF8A9A4B)
    PasswordStrength.STRONG -> Color(0xFF4F7A3A)
}

private fun strengthLabelRes(s: PasswordStrength): StringResource = when (s) {
    PasswordStrength.VERY_WEAK -> Res.string.strength_very_weak
    PasswordStrength.WEAK -> Res.string.strength_weak
    PasswordStrength.FAIR -> Res.string.strength_medium
    PasswordStrength.GOOD -> Res.string.strength_good
    PasswordStrength.STRONG -> Res.string.strength_strong
}

/** A labelled toggle row for one character class. */
@Composable
private fun GenToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take the free width and push the switch to the end. The spacer
        // keeps a minimum gap when the label is long.
        Text(
            label, Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onChange, Modifier.handCursor())
    }
}

/** Applies a checkbox-style change only when it leaves >=1 class enabled, so
 *  the generator never ends up with an empty pool. */
private inline fun toggleSet(onOptionsChange: (PasswordOptions) -> Unit, next: PasswordOptions) {
    // A rejected change is dropped without notice: onOptionsChange is not called, and the options
    // stay as they were.
    if (next.anyEnabled()) onOptionsChange(next)
}
