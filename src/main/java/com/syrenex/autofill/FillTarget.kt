package com.syrenex.autofill

/**
 * What an autofill request is for.
 *
 * Derived from the foreground app and any web domain reported by its WebView.
 */
sealed class FillTarget {
    /** A web page. Logins match by the browsed site's domain. */
    data class Site(val domain: String, val browser: String) : FillTarget()

    /**
     * A native app (or a non-browser reporting a domain, or a browser reporting
     * no domain). Logins match by the package listed in their `apps`.
     */
    data class App(val packageName: String, val pageDomain: String? = null) : FillTarget()
}
