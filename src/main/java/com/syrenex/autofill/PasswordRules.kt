/*
 * Turns a password-rules string into a PasswordRules value. parse uses splitRules to cut the text
 * into semicolon-separated rules and reads each one as a key and value. It passes required and
 * allowed values to classes, which resolves bracketed literals with classEnd and bare names with
 * named. Repeated rules are merged, and the finished object gives a generator its character pool
 * through all.
 *
 * Generates a password that fits a site's rules. It narrows the site's allowed characters by the
 * user's class and look-alike preferences, takes one character from each required class, and fills
 * up to a clamped length from the narrowed pool. It then shuffles with Crypto.nextInt and retries
 * up to 100 times to keep within the consecutive-repeat limit. Missing rules or an empty allowed
 * set hand off to the options-only generatePassword overload.
 */
package com.syrenex.autofill

import com.syrenex.PASSWORD_MAX_LENGTH
import com.syrenex.PasswordOptions
import com.syrenex.crypto.Crypto
import com.syrenex.generatePassword

/**
 * What a site will accept in a password, parsed from a `password-rules` value.
 *
 * Unknown keys are ignored. `ascii-printable` and `unicode` both resolve to the
 * printable ASCII set.
 */
class PasswordRules(
    /** Each entry is a set the password must contain ≥1 character from. */
    val required: List<Set<Char>>,
    /** What the password may contain. */
    val allowed: Set<Char>,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val maxConsecutive: Int? = null,
) {
    /**
     * Everything a generated password may be drawn from: what the site allows,
     * plus each required class, or printable ASCII when both are empty.
     */
    val all: Set<Char>
        get() {
            // Required sets join the pool, so a required class can be drawn even if allowed omits
            // it; allowed [abc] plus required digit gives a, b, c and 0 through 9.
            val s = allowed + required.flatten()
            return s.ifEmpty { ASCII_PRINTABLE }
        }

    companion object {
        private val UPPER = ('A'..'Z').toSet()
        private val LOWER = ('a'..'z').toSet()
        private val DIGIT = ('0'..'9').toSet()
        /**
         * Printable ASCII without letters and digits, which is punctuation plus the space
         * character.
         */
        private val SPECIAL = (0x20..0x7E).map(Int::toChar).filter { !it.isLetterOrDigit() }.toSet()
        private val ASCII_PRINTABLE = (0x20..0x7E).map(Int::toChar).toSet()

        /** Null for blank input or when no rule was recognised. */
        fun parse(text: String?): PasswordRules? {
            // Null or blank input yields null here, before any parsing.
            if (text.isNullOrBlank()) return null
            val required = mutableListOf<Set<Char>>()
            val allowed = HashSet<Char>()
            var minLength: Int? = null
            var maxLength: Int? = null
            var maxConsecutive: Int? = null
            for (rule in splitRules(text)) {
                // A rule without a colon gets an empty key and value, matches no branch below, and
                // is skipped.
                val key = rule.substringBefore(':', "").trim().lowercase()
                val value = rule.substringAfter(':', "").trim()
                // Repeats combine: each required adds a separate set that must be satisfied on its
                // own, allowed sets union, minlength keeps the largest, and maxlength and
                // max-consecutive keep the smallest. For example, minlength: 8; minlength: 12
                // gives 12. Non-numeric or non-positive limits are dropped, and so is a class
                // value that resolves to null.
                when (key) {
                    "required" -> classes(value)?.takeIf(Set<Char>::isNotEmpty)?.let(required::add)
                    "allowed" -> classes(value)?.let(allowed::addAll)
                    "minlength" -> value.toIntOrNull()?.takeIf { it > 0 }?.let { minLength = maxOf(minLength ?: 0, it) }
                    "maxlength" -> value.toIntOrNull()?.takeIf { it > 0 }?.let { maxLength = minOf(maxLength ?: Int.MAX_VALUE, it) }
                    "max-consecutive" -> value.toIntOrNull()?.takeIf { it > 0 }?.let { maxConsecutive = minOf(maxConsecutive ?: Int.MAX_VALUE, it) }
                }
            }
            // Input made only of unrecognised or rejected rules ends here as null.
            if (required.isEmpty() && allowed.isEmpty() && minLength == null && maxLength == null && maxConsecutive == null) {
                return null
            }
            return PasswordRules(required, allowed, minLength, maxLength, maxConsecutive)
        }

        /** Splits on `;` outside of `[...]` classes, which may contain one (`[;]`). */
        private fun splitRules(text: String): List<String> {
            val parts = mutableListOf<String>()
            val current = StringBuilder()
            var i = 0
            while (i < text.length) {
                when (val c = text[i]) {
                    ';' -> {
                        parts.add(current.toString())
                        current.clear()
                    }
                    '[' -> {
                        // The whole class is copied verbatim and skipped past, so the semicolon in
                        // allowed: [;] stays inside the value.
                        val end = classEnd(text, i)
                        if (end < 0) {
                            // Unclosed. Keep the tail together as one bad value.
                            current.append(text, i, text.length)
                            break
                        }
                        current.append(text, i, end + 1)
                        i = end + 1
                        continue
                    }
                    else -> current.append(c)
                }
                i++
            }
            parts.add(current.toString())
            // Empty pieces from doubled or trailing semicolons are removed.
            return parts.filter(String::isNotBlank)
        }

        /** Index of the `]` closing the class opening at [open], honouring `[]`. */
        private fun classEnd(
            text: String,
            open: Int,
        ): Int {
            // For "[]a]", index 1 is skipped as a member and the scan stops at index 3, giving the
            // members ] and a.
            var i = open + 1
            if (text.getOrNull(i) == ']') i++ // a `]` right after `[` is a member
            while (i < text.length && text[i] != ']') i++
            return if (i < text.length) i else -1
        }

        /**
         * Resolves a `required`/`allowed` value. Null when it names a class we
         * don't recognise or leaves a `[` unclosed.
         */
        private fun classes(value: String): Set<Char>? {
            val out = HashSet<Char>()
            var i = 0
            while (i < value.length) {
                val c = value[i]
                // Commas and whitespace between tokens are skipped.
                if (c == ',' || c.isWhitespace()) {
                    i++
                    continue
                }
                if (c == '[') {
                    val end = classEnd(value, i)
                    if (end < 0) return null
                    // Only printable ASCII members are kept, so other characters inside brackets
                    // are discarded without error.
                    out.addAll(value.substring(i + 1, end).filter { it in '\u0020'..'\u007E' }.toSet())
                    i = end + 1
                    continue
                }
                // A bare name runs to the next comma, space or tab; any other whitespace stays
                // part of the name and makes the lookup fail.
                val end = value.indexOfAny(charArrayOf(',', ' ', '\t'), i).takeIf { it >= 0 } ?: value.length
                val name = value.substring(i, end).lowercase()
                // One unknown name voids the whole value, so required: upper, foo drops that rule
                // entirely.
                out.addAll(named(name) ?: return null)
                i = end
            }
            // An empty value gives an empty set, which required discards and allowed adds nothing
            // from.
            return out
        }

        private fun named(name: String): Set<Char>? {
            // The caller lowercases the name, so matching ignores case.
            return when (name) {
                "upper" -> UPPER
                "lower" -> LOWER
                "digit" -> DIGIT
                "special" -> SPECIAL
                "ascii-printable", "unicode" -> ASCII_PRINTABLE
                else -> null
            }
        }
    }
}

/**
 * Build a password that satisfies a site's declared [PasswordRules] instead of
 * whatever broad generator options the user last chose. Falls back to the plain
 * generator if the rules are missing or allow no characters.
 */
fun generatePassword(rules: PasswordRules?, options: PasswordOptions): String {
    if (rules == null) return generatePassword(options)
    // Every character the site accepts, except the space.
    val allowed = rules.all - ' '
    // Removing the space can leave nothing, for example when the rules allow only ' '.
    if (allowed.isEmpty()) return generatePassword(options)

    val avoid = "l1IO0o".toSet()
    fun keep(c: Char) = !options.avoidSimilar || c !in avoid
    val preferred = allowed.filter { c ->
        keep(c) && when {
            c in 'A'..'Z' -> options.upper
            c in 'a'..'z' -> options.lower
            c in '0'..'9' -> options.digits
            else -> options.symbols
        }
    }
    // If the user's preferences wipe out every allowed char, don't refuse to
    // generate — fall back to the allowed chars, then to all of them.
    val pool = preferred.ifEmpty { allowed.filter(::keep) }.ifEmpty { allowed.toList() }
    // One mandatory character per class the site requires, drawn from the part
    // of that class the site allows, skipping look-alikes where possible.
    val required = rules.required.map { classChars ->
        val inSite = classChars.intersect(allowed).ifEmpty { classChars.filter { it != ' ' }.toSet() }
        // If every character in the class is a look-alike, the whole class is used so that the
        // requirement can still be met.
        inSite.filter(::keep).ifEmpty { inSite.toList() }
    }.filter { it.isNotEmpty() }

    val ceil = minOf(rules.maxLength ?: PASSWORD_MAX_LENGTH, PASSWORD_MAX_LENGTH)
    // Example: minLength 8, maxLength 20, three required classes and options.length 30 give ceil
    // 20, floor 8 and n 20. The floor is capped at ceil, so coerceIn never gets a minimum above
    // its maximum.
    val floor = minOf(maxOf(rules.minLength ?: 1, required.size), ceil)
    val n = options.length.coerceIn(floor, ceil)
    var password = ""
    repeat(100) {
        val chars = ArrayList<Char>(n)
        // Mandatory classes first, clamped to n so we never overshoot maxLength.
        for (req in required) if (chars.size < n) chars += req[Crypto.nextInt(req.size)]
        // Fill the rest from the generic preferred pool.
        while (chars.size < n) chars += pool[Crypto.nextInt(pool.size)]
        // Fisher-Yates so the mandatory characters aren't always at the front.
        for (i in chars.indices.reversed()) {
            val j = Crypto.nextInt(i + 1)
            val t = chars[i]; chars[i] = chars[j]; chars[j] = t
        }
        password = chars.joinToString("")
        val run = rules.maxConsecutive
        // A null maxConsecutive accepts the first shuffle.
        if (run == null || longestRun(password) <= run) return password
    }
    // Every attempt broke the run limit; hand back the last one.
    return password
}

/**
 * Returns the longest stretch of identical adjacent characters, so "aab" gives 2 and "" gives 0.
 */
private fun longestRun(s: String): Int {
    var best = 0; var cur = 0
    for (i in s.indices) { cur = if (i > 0 && s[i] == s[i - 1]) cur + 1 else 1; best = maxOf(best, cur) }
    return best
}
