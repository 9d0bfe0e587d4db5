/*
 * Parses Public Suffix List text into three sets of ASCII suffixes and finds a host's eTLD+1 by
 * walking its suffixes from longest to shortest. asciiHost normalises rule lines and queried hosts
 * the same way, so each lookup is a plain string match. isIpAddress lets IP literals skip the
 * suffix logic.
 */
package com.syrenex.autofill

import com.syrenex.sys.idnToAscii

/**
 * The Public Suffix List (publicsuffix.org) — which hosts are *registrable*
 * ("eTLD+1") domains versus shared suffixes you'd never register (".com",
 * "github.io", "com.au").
 *
 * Comparing the full host exactly is too strict, and comparing the naive
 * "last two labels" is too loose: `github.io` is the last two labels of
 * `anyone.github.io`. PSL tells us exactly where the registrable domain starts.
 *
 * Plain rules are stored as dot-joined suffixes in `rules`; `*.` wildcard rules
 * live in `wildcards` (one extra label allowed); `!` exception rules in
 * `exceptions` win over everything and make the domain itself registrable.
 */
class PublicSuffixList(text: String) {
    // Lowercase ASCII labels. Suffix lookups use the dot-joined suffix string.
    private val rules = HashSet<String>()
    private val wildcards = HashSet<String>() // stored without leading "*."
    private val exceptions = HashSet<String>() // stored without leading "!"

    init {
        for (raw in text.lineSequence()) {
            // Only the first whitespace-separated token of a line counts, and lines that asciiHost
            // rejects are dropped without notice.
            val line = raw.trim().substringBefore(' ').substringBefore('\t')
            if (line.isEmpty() || line.startsWith("//")) continue
            when {
                line.startsWith("!") -> asciiHost(line.substring(1))?.let { exceptions.add(it) }
                line.startsWith("*.") -> asciiHost(line.substring(2))?.let { wildcards.add(it) }
                else -> asciiHost(line)?.let { rules.add(it) }
            }
        }
    }

    val size: Int get() = rules.size + wildcards.size + exceptions.size

    /**
     * The registrable domain for [host] under the PSL — eTLD+1. Returns null for
     * unusable hosts and for hosts that *are* a public suffix (just "github.io").
     * IP addresses and hosts without a dot come back as their ASCII form.
     */
    fun registrableDomain(host: String): String? {
        val ascii = asciiHost(host) ?: return null
        // With no dot there is no suffix to split off, so a bare name such as localhost comes back
        // unchanged.
        if (isIpAddress(ascii) || '.' !in ascii) return ascii
        val labels = ascii.split('.')
        // Track how many trailing labels form the public suffix. Default rule:
        // the TLD alone is a suffix.
        var suffixLen = 1
        // Candidates run from the full host down to the last label. The first hit is therefore the
        // longest matching suffix, and an exception on a longer suffix wins before any shorter
        // rule is reached.
        for (i in labels.indices) {
            val candidate = labels.subList(i, labels.size).joinToString(".")
            if (candidate in exceptions) {
                // Exception: `candidate` is registrable, its parent is the suffix.
                suffixLen = labels.size - i - 1
                break
            }
            val parent = if (i + 1 < labels.size) labels.subList(i + 1, labels.size).joinToString(".") else null
            // Example: with rule co.uk, host a.example.co.uk matches at candidate co.uk, giving
            // suffixLen 2. With wildcard x stored, host a.b.x matches at candidate b.x because its
            // parent x is a wildcard.
            if (candidate in rules || (parent != null && parent in wildcards)) {
                suffixLen = labels.size - i
                break
            }
        }
        if (labels.size <= suffixLen) return null // host is the public suffix itself
        // Takes the suffixLen labels plus one more, so labels [a, example, co, uk] with suffixLen
        // 2 yield example.co.uk.
        return labels.subList(labels.size - suffixLen - 1, labels.size).joinToString(".")
    }
}

private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

/** Lowercase ASCII (punycode) form of a host, or null if it's unusable. */
fun asciiHost(host: String): String? {
    // Trailing dots are trimmed, so a fully qualified example.com. matches the same rules as
    // example.com.
    val h = host.trim().trimEnd('.').lowercase()
    if (h.isEmpty()) return null
    // Keep IP literals as-is; IDN-encode real hostnames. Malformed names are
    // rejected by the encoder, so skip them.
    if (isIpAddress(h)) return h
    val ascii = try {
        idnToAscii(h).lowercase()
    } catch (e: IllegalArgumentException) {
        return null
    }
    return ascii
        .takeIf { it.isNotEmpty() && !it.startsWith('.') && ".." !in it }
        ?.takeIf { it.all { c -> c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '.' || c == '_' } }
}

/**
 * IPv4 needs four dot-separated groups of one to three digits. Anything else counts as IPv6 when
 * it contains a colon and, with brackets removed, holds only digits, lowercase hex letters, colons
 * and dots, so callers pass lowercased input as asciiHost does.
 */
fun isIpAddress(host: String): Boolean =
    IPV4.matches(host) || (':' in host && host.trim('[', ']').all { it.isDigit() || it in 'a'..'f' || it == ':' || it == '.' })
