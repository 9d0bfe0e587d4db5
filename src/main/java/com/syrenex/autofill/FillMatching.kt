/*
 * Decides which vault logins may be offered for an autofill request, and which are only suggested.
 * fillTargetOf classifies a request as a Site or an App from the foreground package and the
 * reported web domain. loginsFor then sends a Site to loginsForSite, which parses each login's url
 * with hostOf and ranks exact-host matches ahead of same-registrable-domain matches, and sends an
 * App to loginsForApp, which checks the apps list. suggestedLogins and suggestedName support the
 * UI with looser label and domain heuristics. All functions are stateless, and registrable-domain
 * lookups go through the PublicSuffixList the caller passes in.
 */
package com.syrenex.autofill

import com.syrenex.LoginItem

/**
 * Pure, framework-free matching for the autofill service.
 *
 * These functions decide *which* vault logins are eligible to fill into a
 * given target (a web page domain, or a native app). They are pure so that
 * they can be unit-tested on the JVM without an Android runtime.
 *
 * Security-relevant invariants:
 *  - [hostOf] only accepts HTTP(S) URLs (or scheme-less host forms). It
 *    rejects `file:`, `javascript:`, `data:`, etc.
 *  - [loginsForSite] matches by exact host, by host ignoring a leading `www.`,
 *    or by registrable domain (eTLD+1), so a login saved for
 *    `app.example.com` will fill on `www.example.com`, but never on an
 *    unrelated registrable domain such as `example.org`.
 *  - [loginsForApp] matches only on the explicit `apps` package list — there
 *    is no name-based fuzzy fallback that could cross packages.
 *  - [hostOf] strips user-info, port, path, query and fragment, but it never
 *    strips subdomain labels.
 */

/**
 * Packages that are treated as web browsers. For these, a reported web domain
 * makes the fill target a [FillTarget.Site]; any other package goes through
 * the "app" path and matches by the explicit `apps` package list only.
 */
val TRUSTED_BROWSERS = setOf(
    "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary",
    "org.chromium.chrome",
    "org.mozilla.firefox", "org.mozilla.firefox_beta", "org.mozilla.fenix",
    "org.mozilla.fennec_aurora", "org.mozilla.focus", "org.mozilla.klar",
    "org.torproject.torbrowser",
    "com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.beta",
    "com.microsoft.emmx", "com.microsoft.emmx.beta", "com.microsoft.emmx.dev",
    "com.microsoft.emmx.canary",
    "com.brave.browser", "com.brave.browser_beta", "com.brave.browser_nightly",
    "com.duckduckgo.mobile.android",
    "com.opera.browser", "com.opera.browser.beta", "com.opera.mini.native", "com.opera.gx",
    "com.vivaldi.browser", "com.vivaldi.browser.snapshot",
    "com.kiwibrowser.browser", "com.ecosia.android", "com.yandex.browser",
    "com.mi.globalbrowser", "com.android.browser", "com.huawei.browser",
    "mark.via.gp", "app.vanadium.browser", "com.cookiegames.smartcookie",
)

/**
 * Derives the [FillTarget] for an event from the foreground [packageName]
 * and the optional [webDomain] reported by the target screen's WebView.
 *
 * A browser's vault logins are matched by the browsed *site* — never by the
 * browser's own package. So when [webDomain] is a valid domain and
 * [packageName] is a known browser, the target is [FillTarget.Site];
 * otherwise [FillTarget.App], which keeps the domain only as `pageDomain`.
 */
fun fillTargetOf(packageName: String, webDomain: String?): FillTarget {
    // The reported domain is passed through asciiHost. A null result, like a null webDomain, sends
    // the request down the App branch even when the package is a browser.
    val domain = webDomain?.let { asciiHost(it) }
    // Both conditions must hold. A domain reported by a non-browser package still yields App, so
    // that package's logins can only match through the apps list.
    return if (domain != null && packageName in TRUSTED_BROWSERS) {
        FillTarget.Site(domain, packageName)
    } else {
        // pageDomain may be null here. It is kept for suggestions and naming, not for the login
        // matching in loginsForApp.
        FillTarget.App(packageName, pageDomain = domain)
    }
}

/**
 * Extracts a normalised host string from a URL-ish value.
 *
 * Accepts:
 *  - `https://host/path`, `http://host:port/path`, `https://[::1]:443/x`
 *  - `host/path`              (no scheme)
 *  - `www.host` `[::1]`       (bare host / IPv6)
 *
 * Rejects (returns null):
 *  - any absolute URL whose scheme is not `http`/`https`
 *  - empty or blank input
 *  - a scheme-less `name:value` whose name has no dot and whose value does
 *    not start with a digit (e.g. `javascript:...`, `mailto:...`)
 *
 * Normalisation before domain logic:
 *  - user-info stripped (`user:pass@host`)
 *  - port stripped (`host:8080`, `[::1]:8080`)
 *  - IPv6 literal brackets removed
 *  - path, fragment and query discarded
 *
 * @param url the raw value from the vault `url` field
 * @return the host as normalised by [asciiHost], or null if it is not safe to treat as a host
 */
fun hostOf(url: String): String? {
    val trimmed = url.trim()
    if (trimmed.isEmpty()) return null

    // Accept an absolute URL only for a network scheme; reject javascript:, data:, file:, …
    val schemeEnd = trimmed.indexOf("://")
    // rest is the text after the scheme, or the whole input when there is no "://".
    val rest = if (schemeEnd >= 0) {
        val scheme = trimmed.substring(0, schemeEnd).lowercase()
        if (scheme != "http" && scheme != "https") return null // fail closed on other schemes
        // Skips the three characters of "://" so that rest begins at the authority.
        trimmed.substring(schemeEnd + 3)
    } else if (':' in trimmed && !trimmed.startsWith('[') && '.' !in trimmed.substringBefore(':')) {
        // `name:value` without a dot in the name: only `host:port` is let through. A bracketed
        // IPv6 literal holds colons of its own and goes on as it is.
        if (trimmed.substringAfter(':').firstOrNull()?.isDigit() != true) return null
        // For example, "localhost:8080" is kept here and loses its port below, while "mailto:x"
        // has already returned null. "example.com:443" never enters this branch because its name
        // contains a dot.
        trimmed
    } else trimmed

    // Drop everything from the first `/`, `?` or `#` — host precedes the path.
    val hostAndRest = rest.takeWhile { it != '/' && it != '?' && it != '#' }

    // Strip user-info (RFC 3986: `userinfo@host`).
    val noUserinfo = hostAndRest.substringAfterLast('@')

    // Strip the port. IPv6 uses `[::1]:8080`; dns names and IPv4 use `host:port`.
    val host = if (noUserinfo.startsWith('[')) {
        // IPv6 literal: drop the brackets and the port
        noUserinfo.substringBefore(']').trimStart('[')
    } else {
        // Without brackets, everything from the first colon on is dropped, so "a.com:8080" becomes
        // "a.com".
        noUserinfo.substringBefore(':')
    }
    // Both the bracketed and the plain forms finish in asciiHost, so the result is null whenever
    // asciiHost rejects the host.
    return asciiHost(host)
}

/**
 * Returns vault logins whose URL matches [domain]:
 *  - exact host matches, and matches ignoring a leading `www.` on either side,
 *    come first
 *  - then logins whose host has the same registrable domain (eTLD+1) as [domain]
 *
 * The returned list is the login-method candidate set: it is what the dataset
 * uses to render the "pick an account" popup.
 */
fun loginsForSite(logins: List<LoginItem>, domain: String, psl: PublicSuffixList): List<LoginItem> {
    // The page domain is normalised the same way as login hosts, so the equality checks below
    // compare like with like. An unusable domain matches nothing.
    val page = asciiHost(domain) ?: return emptyList()
    // This may be null, and then only exact and www-insensitive matches are possible.
    val pageRegistrable = psl.registrableDomain(page)

    // candidates:
    //   A. exact host match (e.g. login has app.example.com, page is app.example.com)
    //   B. subdomain / apex match — only when both the login and the page share
    //      the same registrable domain (eTLD+1). A page of example.com will NOT
    //      match a login on evil-example.com because the registrable domains
    //      (example.com vs evil-example.com) are different.
    val exact = mutableListOf<LoginItem>()
    // Two lists keep the ranking: exact matches come first, then same-registrable ones, each in
    // vault order.
    val sameRegistrable = mutableListOf<LoginItem>()

    for (login in logins) {
        // Logins whose url hostOf rejects, such as javascript: or blank urls, are skipped
        // entirely.
        val candidate = hostOf(login.url) ?: continue
        // A (exact)
        if (candidate == page) { exact += login; continue }
        // A2: hosts equal once a leading 'www.' is ignored on either side
        //     (e.g. saved as `https://www.example.com`, visited as `example.com`).
        if (candidate.removePrefix("www.") == page.removePrefix("www.")) {
            exact += login
            continue
        }
        // B (subdomain / apex, same registrable domain only)
        if (pageRegistrable != null) {
            // This lookup runs per candidate, and only for hosts that were not already exact or
            // www matches.
            val candidateRegistrable = psl.registrableDomain(candidate)
            if (candidateRegistrable == pageRegistrable) {
                sameRegistrable += login
            }
        }
    }
    // Each login is added to at most one list, so it appears at most once in the result.
    return exact + sameRegistrable
}

/**
 * Returns vault logins that declare they should be offered to [packageName]
 * (exact match on the `apps` list — no prefix/suffix matching).
 */
fun loginsForApp(logins: List<LoginItem>, packageName: String): List<LoginItem> =
    logins.filter { packageName in it.apps }

/**
 * Returns the login-method candidate set for [target]:
 *  - [FillTarget.Site] — logins whose URL matches the site (see [loginsForSite]).
 *  - [FillTarget.App] — logins that list this package in their `apps`.
 */
fun loginsFor(logins: List<LoginItem>, target: FillTarget, psl: PublicSuffixList): List<LoginItem> =
    when (target) {
        is FillTarget.Site -> loginsForSite(logins, target.domain, psl)
        is FillTarget.App  -> loginsForApp(logins, target.packageName)
    }

/**
 * Returns the logins worth suggesting in the autofill UI.
 *
 * A login is suggested when its registrable domain (or host) equals that of
 * [pageDomain], or otherwise when any word of at least three characters from
 * the screen's [label] appears in the login's name or in its registrable
 * domain (or host).
 *
 * These results are suggestions only; nothing here reads passwords or relaxes
 * the site match in [loginsForSite].
 */
fun suggestedLogins(
    logins: List<LoginItem>,
    label: String,
    pageDomain: String?,
    psl: PublicSuffixList?,
): List<LoginItem> {
    // The label is split on spaces, dashes, underscores, dots and colons, and words shorter than
    // three characters are dropped. For example, "Sign in - Example" gives {"sign", "example"}.
    val words = label.lowercase()
        .split(' ', '-', '_', '.', ':')
        .filter { it.length >= 3 }
        .toSet()
    // Uses the registrable domain when a psl is given and finds one, otherwise asciiHost of the
    // domain. site below is derived the same way, so the two compare consistently.
    val page = pageDomain?.let { psl?.registrableDomain(it) ?: asciiHost(it) }
    return logins.filter { login ->
        val name = login.name.lowercase()
        // The login url is parsed with hostOf, so a rejected url gives a null site and that login
        // can then match only by name.
        val site = hostOf(login.url)?.let { psl?.registrableDomain(it) ?: it }
        when {
            // A domain match wins outright. Otherwise a login passes if any label word is a
            // substring of its lowercased name or of its site, so "bank" matches the name "My
            // Bank".
            page != null && site == page -> true
            else -> words.any { it in name || site?.contains(it) == true }
        }
    }
}

/**
 * Returns the most useful name to suggest when the user chooses to save the
 * credential they just typed.
 *
 * For a web target that is the site's domain without a leading `www.`. For an
 * app it is the non-blank app label, else the page domain, else the package.
 */
fun suggestedName(target: FillTarget, appLabel: String?): String = when (target) {
    is FillTarget.Site -> target.domain.removePrefix("www.")
    is FillTarget.App -> appLabel?.takeIf { it.isNotBlank() }
        ?: target.pageDomain?.removePrefix("www.")
        ?: target.packageName
}
