/*
 * Holds the home screen's fixed icon contents as values of one object, so each lambda is created
 * once and reused. Every icon takes its tint from MaterialTheme and its content description from
 * string resources at composition time.
 */
package com.syrenex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.syrenex.res.Res
import com.syrenex.res.cd_close_search
import com.syrenex.res.cd_search
import com.syrenex.res.settings_title
import org.jetbrains.compose.resources.stringResource

object ComposableSingletonsHomeScreen {
  /**
   * The settings icon is labeled with the settings title string rather than a dedicated content
   * description.
   */
  val settingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Settings,
      contentDescription = stringResource(Res.string.settings_title),
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  val closeSearchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = stringResource(Res.string.cd_close_search),
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  /**
   * The search icon uses onSurface, while the settings and close icons use onSurfaceVariant.
   */
  val searchIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Search,
      contentDescription = stringResource(Res.string.cd_search),
      tint = MaterialTheme.colorScheme.onSurface
    )
  }
}
