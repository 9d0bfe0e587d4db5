/*
 * Holds fixed composable lambdas for icons and text labels, each created once and handed out as
 * the same instance wherever it is read. Each label is looked up through stringResource only when
 * the lambda is composed, so the text follows the current locale rather than being fixed when the
 * object is created. The nested object only groups these values; they share no state and need no
 * call order.
 */
package com.syrenex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.syrenex.res.Res
import com.syrenex.res.add_logins
import com.syrenex.res.add_logins_title
import com.syrenex.res.cancel_system
import com.syrenex.res.cd_add
import com.syrenex.res.cd_edit
import com.syrenex.res.cd_search

import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletons {

    // Shared composable lambdas used by BrowseScreen.
    internal object BrowseScreen {

        /**
         * Search icon with a spoken description, tinted onSurfaceVariant from whatever theme is in
         * effect where it is composed.
         */
        val searchIcon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Search,
                contentDescription = stringResource(Res.string.cd_search),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        /**
         * No tint is passed, so Icon falls back to its default, the surrounding content color.
         */
        val addIcon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Add,
                contentDescription = stringResource(Res.string.cd_add)
            )
        }

        val editIcon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Edit,
                contentDescription = stringResource(Res.string.cd_edit),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        /**
         * The RowScope receiver lets this be passed as row content. The 18 dp icon has a null
         * description because the text after it already names the action, and the 8 dp spacer
         * separates the two.
         */
        val addLoginsButtonContent: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Add,
                contentDescription = null,
                modifier = androidx.compose.ui.Modifier.size(18.dp)
            )
            androidx.compose.foundation.layout.Spacer(
                modifier = androidx.compose.ui.Modifier.width(8.dp)
            )
            androidx.compose.material3.Text(
                text = stringResource(Res.string.add_logins)
            )
        }

        /**
         * Text only, but typed with a RowScope receiver so it fits the same row-content slots as
         * addLoginsButtonContent.
         */
        val cancelLabel: @Composable RowScope.() -> Unit = {
            androidx.compose.material3.Text(
                text = stringResource(Res.string.cancel_system)
            )
        }

        val addLoginsTitle: @Composable () -> Unit = {
            androidx.compose.material3.Text(
                text = stringResource(Res.string.add_logins_title)
            )
        }

        /**
         * Same icon and tint as searchIcon, but with no content description, so
         * accessibility services skip it.
         */
        val searchFieldIcon: @Composable () -> Unit = {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Search,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
