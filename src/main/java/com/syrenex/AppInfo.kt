/*
 * Holds fixed contact, website, legal and store listing strings for display and for link opening.
 */
package com.syrenex

// App contact details, web and store links.
object AppInfo {
    const val DEVELOPER = "Northwind Labs"

    const val SUPPORT_EMAIL = "support@sample-keeper.example"

    // Bare domain for display and the full site URL.
    const val WEBSITE_DISPLAY = "sample-keeper.example"

    /**
     * This host also appears in WEBSITE_DISPLAY, SUPPORT_EMAIL, PRIVACY_URL and TERMS_URL, so
     * changing the domain means editing all of them.
     */
    const val WEBSITE_URL = "https://sample-keeper.example"

    /* Play listing: market: URI for the store app, https URL as the web fallback. */
    const val PLAY_STORE_DISPLAY = "play.google.com"

    /**
     * The market: scheme opens only where a store app handles it, which is why PLAY_STORE_WEB_URL
     * repeats the same id.
     */
    const val PLAY_STORE_APP_URL = "market://details?id=YOUR_APP_ID"

    const val PLAY_STORE_WEB_URL = "https://play.google.com/store/apps/details?id=YOUR_APP_ID"

    /* App Store listing: itms-apps:// for the store app, https URL as the web fallback; both open the
     * review editor via action=write-review. */
    const val APP_STORE_DISPLAY = "apps.apple.com"

    /**
     * Must carry the same store id as APP_STORE_WEB_URL so that both open the same listing.
     */
    const val APP_STORE_APP_URL = "itms-apps://apps.apple.com/app/idYOUR_APP_STORE_ID?action=write-review"

    const val APP_STORE_WEB_URL = "https://apps.apple.com/app/idYOUR_APP_STORE_ID?action=write-review"

    const val PRIVACY_URL = "https://sample-keeper.example/privacy.html"

    const val TERMS_URL = "https://sample-keeper.example/terms.html"
}
