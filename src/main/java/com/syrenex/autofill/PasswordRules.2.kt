/*
 * Generates a password that fits a site's rules. It narrows the site's allowed characters by the
 * user's class and look-alike preferences, takes one character from each required class, and fills
 * up to a clamped length from the narrowed pool. It then shuffles with Crypto.nextInt and retries
 * up to 100 times to keep within the consecutive-repeat limit. Missing rules or an empty allowed
 * set hand off to the options-only generatePassword overload.
 */
package com.syrenex.autofill

import com.syrenex.PasswordOptions
import com.syrenex.crypto.Crypto
import com.syrenex.generatePassword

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
        val prefClass = inSite.filter(::keep).ifEmpty { inSite.toList() }
        prefClass
    }.filter { it.isNotEmpty() }

    val ceil = minOf(rules.maxLength ?: 64, 64)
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
