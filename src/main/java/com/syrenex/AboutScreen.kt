/*
 * Renders the About screen and builds its platform-specific list of security claims.
 * securityGuarantees turns the Platform's device, computer flag, quick-unlock support and
 * network-blocking flag into an ordered list of SecurityGuarantee values. AboutScreen reads the
 * Platform from LocalPlatform and remembers that list. It lays out an identity header, a blurb,
 * one expandable SecurityRow per guarantee, and then the support and legal rows. Every outbound
 * link goes through openLink or a store helper, which try platform.openUri and fall back to
 * platform.showMessage with the no-browser text. That text is resolved once per composition.
 */
package com.syrenex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.StarRate
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syrenex.res.Res
import com.syrenex.res.about_blurb
import com.syrenex.res.about_blurb_mac
import com.syrenex.res.about_developed_by
import com.syrenex.res.about_email
import com.syrenex.res.about_languages
import com.syrenex.res.about_link_no_browser
import com.syrenex.res.about_licenses
import com.syrenex.res.about_privacy
import com.syrenex.res.about_rate
import com.syrenex.res.about_rate_app_store
import com.syrenex.res.about_section_legal
import com.syrenex.res.about_section_security
import com.syrenex.res.about_section_support
import com.syrenex.res.about_tagline
import com.syrenex.res.about_terms
import com.syrenex.res.about_title
import com.syrenex.res.about_version
import com.syrenex.res.about_website_row
import com.syrenex.res.link_open_failed
import com.syrenex.res.sec_encryption_body
import com.syrenex.res.sec_encryption_title
import com.syrenex.res.sec_hardware_body
import com.syrenex.res.sec_hardware_body_ios
import com.syrenex.res.sec_hardware_title
import com.syrenex.res.sec_local_body
import com.syrenex.res.sec_local_title
import com.syrenex.res.sec_no_collection_body
import com.syrenex.res.sec_no_collection_title
import com.syrenex.res.sec_no_internet_body
import com.syrenex.res.sec_no_internet_body_ios
import com.syrenex.res.sec_no_internet_body_linux
import com.syrenex.res.sec_no_internet_body_mac
import com.syrenex.res.sec_no_internet_body_windows
import com.syrenex.res.sec_no_internet_title
import com.syrenex.res.sec_no_internet_title_windows

import org.jetbrains.compose.resources.stringResource

/**
 * Builds the guarantee list for the current platform, so every claim is true of it. Computers and
 * devices that can't quick-unlock get no hardware-biometrics line at all.
 */
private fun securityGuarantees(platform: Platform, systemBlocksNetwork: Boolean): List<SecurityGuarantee> {
    // The device is read once and drives the network wording, the local-storage icon and the
    // hardware-biometrics wording.
    val device = platform.device
    // The computer flag is used twice: it picks the desktop icon for the local-storage claim, and
    // it suppresses the hardware-biometrics claim.
    val computer = device.computer
    return buildList {
        // Windows, iOS and Linux get their own network wording; elsewhere the network claim is
        // only shown when the system actually blocks network access.
        when {
            // The `when` stops at the first true branch, so there is never more than one network
            // entry. For example, a Mac with systemBlocksNetwork true gets sec_no_internet_title
            // with the Mac body. A Device.Phone with systemBlocksNetwork false gets no network
            // entry, and its list starts with the Lock entry.
            device == Device.Windows -> add(SecurityGuarantee(Icons.Default.CloudOff,
                Res.string.sec_no_internet_title_windows, Res.string.sec_no_internet_body_windows))
            device == Device.IPhone -> add(SecurityGuarantee(Icons.Default.CloudOff,
                Res.string.sec_no_internet_title_windows, Res.string.sec_no_internet_body_ios))
            device == Device.Linux -> add(SecurityGuarantee(Icons.Default.CloudOff,
                Res.string.sec_no_internet_title_windows, Res.string.sec_no_internet_body_linux))
            systemBlocksNetwork -> add(SecurityGuarantee(Icons.Default.CloudOff,
                Res.string.sec_no_internet_title,
                if (device == Device.Mac) Res.string.sec_no_internet_body_mac
                else Res.string.sec_no_internet_body))
        }
        // The encryption, local-storage and no-collection entries are added unconditionally, so
        // the list always has at least three items. The order of the add calls is the order the
        // rows appear on screen.
        add(SecurityGuarantee(Icons.Default.Lock,
            Res.string.sec_encryption_title, Res.string.sec_encryption_body))
        add(SecurityGuarantee(
            when {
                // The computer flag is tested before the IPhone check, so any device flagged as a
                // computer gets the Computer icon. Every other non-iPhone device falls through to
                // the Android phone icon.
                computer -> Icons.Default.Computer
                device == Device.IPhone -> Icons.Default.PhoneIphone
                else -> Icons.Default.PhoneAndroid
            },
            Res.string.sec_local_title, Res.string.sec_local_body))
        add(SecurityGuarantee(Icons.Default.VisibilityOff,
            Res.string.sec_no_collection_title, Res.string.sec_no_collection_body))
        // Both conditions must hold. A computer that supports quick unlock still gets no
        // fingerprint entry. A Device.Phone that supports quick unlock and reports blocked network
        // gets five entries: network, encryption, local, no-collection, hardware.
        if (platform.quickUnlock.supported && !computer) {
            add(SecurityGuarantee(Icons.Default.Fingerprint,
                Res.string.sec_hardware_title,
                if (device == Device.IPhone) Res.string.sec_hardware_body_ios
                else Res.string.sec_hardware_body))
        }
    }
}

/**
 * About screen: app identity, security guarantees, support and legal links.
 *
 * The security section lists the app's promises, short and verifiable.
 */
@Composable
fun AboutScreen(onBack: () -> Unit, onOpenLicenses: () -> Unit) {
    val platform = LocalPlatform.current
    // The guarantee list is rebuilt only when the platform or its network-blocking state changes
    // (see [Platform.systemBlocksNetwork]).
    val systemBlocksNetwork = platform.systemBlocksNetwork
    // The list stores icons and string resource ids, not text. Each SecurityRow resolves the
    // strings when it renders, so a locale change updates the wording without rebuilding the list.
    val guarantees = remember(platform, systemBlocksNetwork) { securityGuarantees(platform, systemBlocksNetwork) }
    // This is resolved here, during composition, because the click lambdas below run outside
    // composition, where stringResource cannot be called.
    val noBrowser = stringResource(Res.string.about_link_no_browser)
    val noMail = stringResource(Res.string.link_open_failed)
    // The scaffold's inner padding is applied after verticalScroll, so it becomes part of the
    // scrolled content rather than shrinking the scroll viewport.
    CollapsingTitleScaffold(stringResource(Res.string.about_title), onBack) { inner ->
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(inner).padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                AdytumWordmark(nameSize = 46.sp)
                Spacer(Modifier.height(18.dp))
                Text(
                    stringResource(Res.string.about_tagline),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(10.dp))
                // The version line is formatted from two arguments in this order:
                // platform.versionName, then platform.versionCode.
                Text(
                    stringResource(Res.string.about_version, platform.versionName, platform.versionCode),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    stringResource(Res.string.about_developed_by, AppInfo.DEVELOPER),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(4.dp))
                // SUPPORTED_LANGUAGE_COUNT is passed as the format argument, so the shown count
                // follows that constant, not the resources actually bundled.
                Text(
                    stringResource(Res.string.about_languages, SUPPORTED_LANGUAGE_COUNT),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(28.dp))
            // Mac gets its own blurb resource; every other device shares the generic one.
            Text(
                stringResource(if (platform.device == Device.Mac) Res.string.about_blurb_mac else Res.string.about_blurb),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )

            Spacer(Modifier.height(28.dp))
            SettingsSection(stringResource(Res.string.about_section_security)) {
                guarantees.forEachIndexed { i, g ->
                    SecurityRow(g)
                    // A divider is drawn only between rows. With three guarantees, indices 0 and 1
                    // are followed by a divider and index 2, the lastIndex, is not.
                    if (i < guarantees.lastIndex) RowDivider()
                }
            }

            Spacer(Modifier.height(28.dp))
            SettingsSection(stringResource(Res.string.about_section_support)) {
                // The third argument is only the visible label. Tapping hands off to emailSupport,
                // which opens the platform mail composer rather than a link.
                NavRow(Icons.Default.Email, stringResource(Res.string.about_email), AppInfo.SUPPORT_EMAIL) {
                    emailSupport(platform, noMail)
                }
                RowDivider()
                NavRow(Icons.Default.Public, stringResource(Res.string.about_website_row), AppInfo.WEBSITE_DISPLAY) {
                    openLink(platform, noBrowser, AppInfo.WEBSITE_URL)
                }
                // Rating rows exist only for phone (Play Store) and iPhone (App Store) builds.
                if (platform.device == Device.Phone) {
                    // The divider sits inside each branch, so devices with no rating row don't end
                    // the section with a trailing divider.
                    RowDivider()
                    NavRow(Icons.Default.StarRate, stringResource(Res.string.about_rate), AppInfo.PLAY_STORE_DISPLAY) {
                        rateOnPlayStore(platform, noBrowser)
                    }
                } else if (platform.device == Device.IPhone) {
                    RowDivider()
                    NavRow(Icons.Default.StarRate, stringResource(Res.string.about_rate_app_store), AppInfo.APP_STORE_DISPLAY) {
                        rateOnAppStore(platform, noBrowser)
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            SettingsSection(stringResource(Res.string.about_section_legal)) {
                // The privacy and terms rows pass no trailing label, unlike the support rows. They
                // use the same openLink fallback.
                NavRow(Icons.Default.Shield, stringResource(Res.string.about_privacy)) {
                    openLink(platform, noBrowser, AppInfo.PRIVACY_URL)
                }
                RowDivider()
                NavRow(Icons.AutoMirrored.Filled.Article, stringResource(Res.string.about_terms)) {
                    openLink(platform, noBrowser, AppInfo.TERMS_URL)
                }
                RowDivider()
                // Licenses navigate inside the app through the caller's callback, so the
                // no-browser fallback never applies to this row.
                NavRow(Icons.Default.Code, stringResource(Res.string.about_licenses), onClick = onOpenLicenses)
            }

            Spacer(Modifier.height(24.dp))
            // This spacer takes the height of the navigation-bar inset, so the last section can
            // scroll clear of the system bar.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * A security claim: headline up top, tap the row to reveal the detail. Expansion state is local
 * to the row.
 */
@Composable
private fun SecurityRow(guarantee: SecurityGuarantee) {
    // This state is remembered by position in the composition. The rows are emitted by
    // forEachIndexed without keys, so if the list changes, an expanded state stays with its index
    // rather than with its guarantee. It also resets to collapsed whenever the row leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .pressHighlight { expanded = !expanded }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The content description is null because the title text beside the icon carries the
            // meaning.
            Icon(guarantee.icon, null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(16.dp))
            Text(
                stringResource(guarantee.titleRes),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
            // The chevron follows the same expanded flag: ExpandLess when the body is open,
            // ExpandMore when it is closed.
            Icon(
                if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        AnimatedVisibility(visible = expanded) {
            // The 38dp start padding is the 22dp icon plus the 16dp spacer, so the body text lines
            // up under the title, not under the icon.
            Text(
                stringResource(guarantee.bodyRes),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 38.dp, top = 8.dp, end = 4.dp),
            )
        }
    }
}

/**
 * openUri reports false when nothing can handle the URI. Only then is the no-browser message
 * shown; a successful open shows nothing.
 */
private fun openLink(platform: Platform, noBrowser: String, url: String) {
    if (!platform.openUri(url)) platform.showMessage(noBrowser)
}

/** Opens the Play Store listing — `market://` first so the store app opens directly, with the
 *  https listing as the fallback. Shows the no-browser message if neither resolves. */
private fun rateOnPlayStore(platform: Platform, noBrowser: String) {
    // The https listing is tried only when the market URI cannot be opened. The message appears
    // only when both attempts return false, so one tap opens at most one destination.
    if (!platform.openUri(AppInfo.PLAY_STORE_APP_URL)) {
        if (!platform.openUri(AppInfo.PLAY_STORE_WEB_URL)) {
            platform.showMessage(noBrowser)
        }
    }
}

/** Opens the App Store write-review page — the `itms-apps://` deep link first, with the https
 *  listing as the fallback. Shows the no-browser message if neither resolves. */
private fun rateOnAppStore(platform: Platform, noBrowser: String) {
    // The same two-step order as the Play Store helper applies: the store-app scheme first, then
    // the web listing, then the message if both fail.
    if (!platform.openUri(AppInfo.APP_STORE_APP_URL)) {
        if (!platform.openUri(AppInfo.APP_STORE_WEB_URL)) {
            platform.showMessage(noBrowser)
        }
    }
}

// Opens the mail composer addressed to support, or says that it can't.
private fun emailSupport(platform: Platform, noMail: String) {
    if (!platform.composeEmail(AppInfo.SUPPORT_EMAIL)) platform.showMessage(noMail)
}
