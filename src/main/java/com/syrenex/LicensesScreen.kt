/*
 * Shows the app's licenses screen as a lazy list of font and library attributions, where each row
 * can expand to show its full license text from a bundled resource file. LicensesScreen passes the
 * two fixed lists through itemsWithDividers, which emits one lazy item per attribution and puts a
 * divider between rows. A SectionHeader stands above the fonts and one above the libraries. Each row keeps its
 * own expanded flag and loads its license text asynchronously, so the text stays empty until the
 * read finishes.
 */
package com.syrenex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.about_licenses
import com.syrenex.res.about_licenses_fonts
import com.syrenex.res.about_licenses_libraries
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.stringResource

private const val OFL = "SIL Open Font License 1.1"
private const val APACHE_2 = "Apache License 2.0"

/**
 * Every Apache entry points to this one path, yet each row reads it on its own, because the load
 * is tied to each row's produceState.
 */
private const val APACHE_2_TEXT = "files/apache_2_0.txt"

/**
 * These font entries come first in the list, under the fonts header. Both faces the app bundles
 * are DejaVu Serif (italic and book).
 */
internal val FONT_ATTRIBUTIONS =
    listOf(
        Attribution("DejaVu Serif", "Bitstream Vera Fonts License", "files/dejavu_fonts_license.txt"),
    )

/**
 * List order is display order, and it also sets the index part of each item key. These are the
 * libraries the desktop build ships.
 */
internal val LIBRARY_ATTRIBUTIONS =
    listOf(
        Attribution("Compose Multiplatform", APACHE_2, APACHE_2_TEXT),
        Attribution("Jetpack Compose Runtime", APACHE_2, APACHE_2_TEXT),
        Attribution("Compose Material 3", APACHE_2, APACHE_2_TEXT),
        Attribution("Material Icons (Extended)", APACHE_2, APACHE_2_TEXT),
        Attribution("Skiko", APACHE_2, APACHE_2_TEXT),
        Attribution("AndroidX Lifecycle", APACHE_2, APACHE_2_TEXT),
        Attribution("AndroidX Navigation Compose", APACHE_2, APACHE_2_TEXT),
        Attribution("AndroidX SavedState", APACHE_2, APACHE_2_TEXT),
        Attribution("AndroidX NavigationEvent", APACHE_2, APACHE_2_TEXT),
        Attribution("AndroidX Annotation, Collection, Arch Core, Graphics Shapes", APACHE_2, APACHE_2_TEXT),
        Attribution("ZXing", APACHE_2, APACHE_2_TEXT),
        Attribution("Kotlin Standard Library", APACHE_2, APACHE_2_TEXT),
        Attribution("KotlinX Coroutines", APACHE_2, APACHE_2_TEXT),
        Attribution("KotlinX Serialization", APACHE_2, APACHE_2_TEXT),
        Attribution("KotlinX Datetime", APACHE_2, APACHE_2_TEXT),
        Attribution("AtomicFU", APACHE_2, APACHE_2_TEXT),
        Attribution("JetBrains Runtime API", APACHE_2, APACHE_2_TEXT),
        Attribution("JetBrains Java Annotations", APACHE_2, APACHE_2_TEXT),
        Attribution("JSpecify", APACHE_2, APACHE_2_TEXT),
        Attribution(
            name = "Public Suffix List (publicsuffix.org)",
            licenseName = "Mozilla Public License 2.0",
            licenseFile = "files/mpl_2_0.txt",
        ),
    )

/**
 * The inner padding from the scaffold keeps the list clear of the top bar. contentPadding adds
 * 20dp on each side and 8dp at the top and bottom, inside the scrollable area. The order of the
 * items is the on-screen order, with the bottom spacer always last.
 */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    CollapsingTitleScaffold(title = stringResource(Res.string.about_licenses), onBack = onBack) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        ) {
            item { SectionHeader(stringResource(Res.string.about_licenses_fonts)) }
            itemsWithDividers(FONT_ATTRIBUTIONS)
            item { SectionHeader(stringResource(Res.string.about_licenses_libraries)) }
            itemsWithDividers(LIBRARY_ATTRIBUTIONS)
            // navigationBarsPadding comes before height, so the spacer is the bar inset plus 24dp.
            item { Spacer(Modifier.navigationBarsPadding().height(24.dp)) }
        }
    }
}

private fun LazyListScope.itemsWithDividers(items: List<Attribution>) {
    items.forEachIndexed { index, attribution ->
        item(key = attribution.name + "-" + index) {
            AttributionRow(attribution)
            // Only rows before the last get a divider, so no line runs into the next section
            // header.
            if (index < items.lastIndex) {
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
                )
            }
        }
    }
}

@Composable
internal fun SectionHeader(title: String) {
    // The title goes through toCapitals with the current LocalAppLocale before it is shown.
    Text(
        text = title.toCapitals(LocalAppLocale.current),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
    )
}

@OptIn(ExperimentalResourceApi::class)
@Composable
private fun AttributionRow(attribution: Attribution) {
    // remember keeps the flag across recompositions. A row that leaves composition, such as one
    // scrolled out of the lazy list, comes back collapsed.
    var expanded by remember { mutableStateOf(false) }
    // License text is loaded from bundled resources once per attribution.
    val licenseText by produceState(initialValue = "", attribution.licenseFile) {
        // The read runs in the produceState coroutine. Until it ends, licenseText stays "", so a
        // row expanded early shows blank text, and a new licenseFile restarts the load. A file
        // that can't be read leaves the text blank.
        value = runCatching { Res.readBytes(attribution.licenseFile).decodeToString() }.getOrDefault("")
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .pressHighlight { expanded = !expanded }
                .padding(horizontal = 0.dp, vertical = 14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this column all the width the icon doesn't use, which keeps the
            // chevron at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = attribution.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = attribution.licenseName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The license text is loaded whether the row is expanded or not. This block only controls
        // whether it is shown, with an animation.
        AnimatedVisibility(visible = expanded) {
            Text(
                text = licenseText,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}
