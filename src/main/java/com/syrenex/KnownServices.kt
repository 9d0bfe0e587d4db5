/*
 * Picks a colour key for an item by looking for well-known service keywords in its URL, or in its
 * name when the URL is blank. Keywords are checked in list order against the lowercased text and
 * the first one found wins, so ordering decides overlaps and nothing matched means null.
 */
package com.syrenex

internal object KnownServices {
    /**
     * Order matters for overlaps: "dropbox.com" also contains "x.com", but dropbox comes first and
     * gives dusty_blue.
     */
    private val rules: List<Pair<String, String>> = listOf(
        "google"    to "dusty_blue",
        "gmail"     to "dusty_blue",
        "youtube"   to "brick",
        "facebook"  to "navy_muted",
        "messenger" to "dusty_blue",
        "instagram" to "mauve",
        "whatsapp"  to "eucalyptus",
        "netflix"   to "rust_dark",
        "spotify"   to "sage",
        "twitch"    to "plum_dark",
        "disney"    to "navy_muted",
        "amazon"    to "mustard",
        "ebay"      to "dusty_blue",
        "etsy"      to "rust_dark",
        "apple"     to "warm_grey",
        "icloud"    to "warm_grey",
        "microsoft" to "dusty_blue",
        "outlook"   to "dusty_blue",
        "office"    to "dusty_blue",
        "live.com"  to "dusty_blue",
        "twitter"   to "slate",
        "x.com"     to "charcoal_warm",
        "linkedin"  to "navy_muted",
        "reddit"    to "brick",
        "pinterest" to "brick",
        "tumblr"    to "navy_muted",
        "telegram"  to "dusty_blue",
        "discord"   to "plum",
        "slack"     to "plum_dark",
        "tiktok"    to "charcoal_warm",
        "snapchat"  to "mustard",
        "github"    to "charcoal_warm",
        "gitlab"    to "rust_dark",
        "atlassian" to "dusty_blue",
        "jira"      to "dusty_blue",
        "dropbox"   to "dusty_blue",
        "notion"    to "warm_grey",
        "paypal"    to "navy_muted",
        "revolut"   to "navy_muted",
        "coinbase"  to "dusty_blue",
        "binance"   to "mustard",
        "steam"     to "navy_muted",
        "playstation" to "navy_muted",
        "xbox"      to "forest",
        "nintendo"  to "brick",
        "epicgames" to "charcoal_warm",
        "yahoo"     to "plum",
        "protonmail" to "plum_dark",
        "proton"    to "plum_dark",
        "adobe"     to "brick",
        "uber"      to "charcoal_warm",
        "airbnb"    to "dusty_rose",
        "booking"   to "navy_muted",
    )

    fun colorKey(url: String?, name: String?): String? {
        // A blank URL falls back to the name, so url " " with name "GitHub" checks "github" and
        // yields charcoal_warm.
        val haystack = (url?.takeIf { it.isNotBlank() } ?: name.orEmpty()).lowercase()
        if (haystack.isBlank()) return null
        // A plain substring test, so "mail.google.com" matches "google".
        return rules.firstOrNull { (keyword, _) -> keyword in haystack }?.second
    }
}
