/*
 * Builds the content of the licenses screen as reusable composable lambdas held in one object. The
 * padded lambda fills a LazyColumn with a fonts header, the font attributions, a libraries header,
 * the library attributions and a bottom spacer. The header and spacer lambdas are object
 * properties, so the same instances are passed to item on every composition.
 */
package com.syrenex

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.about_licenses_fonts
import com.syrenex.res.about_licenses_libraries
import org.jetbrains.compose.resources.stringResource

// Shared composable lambdas used by the licenses screen.
internal object ComposableSingletonsLicensesScreen {
    /**
     * Fonts section title, read through stringResource so it follows the current locale.
     */
    @get:JvmName("getLambda\$1669457506\$shared")
    val `lambda$1669457506`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(Res.string.about_licenses_fonts))
    }

    @get:JvmName("getLambda\$_984996725\$shared")
    val `lambda$-984996725`: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(stringResource(Res.string.about_licenses_libraries))
    }

    /**
     * navigationBarsPadding comes before height, so the spacer is the bar inset plus 24dp. A 48dp
     * navigation bar gives 72dp in total.
     */
    @get:JvmName("getLambda\$_1412266454\$shared")
    val `lambda$-1412266454`: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.navigationBarsPadding().height(24.dp)
        )
    }

    /**
     * The inner padding from the caller keeps the list clear of surrounding bars. contentPadding
     * adds 20dp on each side and 8dp at the top and bottom, inside the scrollable area.
     */
    @get:JvmName("getLambda\$1280231447\$shared")
    val `lambda$1280231447`: @Composable (PaddingValues) -> Unit = { inner: PaddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)
        ) {
            // The order of these calls is the on-screen order, with the spacer always last.
            item(content = `lambda$1669457506`)
            itemsWithDividers(FONT_ATTRIBUTIONS)
            item(content = `lambda$-984996725`)
            itemsWithDividers(LIBRARY_ATTRIBUTIONS)
            item(content = `lambda$-1412266454`)
        }
    }
}
