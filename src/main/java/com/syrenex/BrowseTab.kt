/*
 * Defines the top-level collection tabs. Each tab has a persisted string key, a label resource, an
 * icon and a header title that falls back to the label. fromKey turns a stored key back into a tab
 * and defaults to Logins, so stale saved values never fail.
 */
package com.syrenex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.ui.graphics.vector.ImageVector

import com.syrenex.res.Res
import com.syrenex.res.home_totp
import com.syrenex.res.nav_cards
import com.syrenex.res.nav_categories
import com.syrenex.res.nav_ids
import com.syrenex.res.nav_logins
import com.syrenex.res.nav_notes
import com.syrenex.res.totp_codes_title

import org.jetbrains.compose.resources.StringResource

/**
 * The top-level collection tabs.
 */
enum class BrowseTab(
    val key: String,
    val labelRes: StringResource,
    val icon: ImageVector,
    /** Header title; defaults to the label, overridden where the two wording differ. */
    val titleRes: StringResource = labelRes,
) {
    /**
     * These keys are what gets stored, so renaming one sends previously saved values to the Logins
     * fallback.
     */
    Logins("logins", Res.string.nav_logins, Icons.Default.VpnKey),
    Cards("cards", Res.string.nav_cards, Icons.Default.CreditCard),
    Ids("ids", Res.string.nav_ids, Icons.Default.Badge),
    Categories("categories", Res.string.nav_categories, Icons.AutoMirrored.Filled.FormatListBulleted),
    Notes("notes", Res.string.nav_notes, Icons.AutoMirrored.Filled.StickyNote2),

    /** The TOTP codes collection. */
    Codes("codes", Res.string.home_totp, totpIcon, titleRes = Res.string.totp_codes_title),
    /**
     * The semicolon ends the entry list and is required because the companion object follows.
     */
    ;

    companion object {
        /** The tab stored under [key], or [Logins] when it no longer exists. */
        fun fromKey(key: String): BrowseTab =
            entries.firstOrNull { it.key == key } ?: Logins
    }
}
