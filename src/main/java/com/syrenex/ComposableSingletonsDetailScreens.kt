/*
 * Keeps the detail screens' fixed icon contents and empty row contents as values of a single
 * object, so each lambda is created once and the same instance is passed wherever it is used. Each
 * icon reads its content description through stringResource when it composes, so the text follows
 * the current resources.
 */
package com.syrenex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.syrenex.res.Res
import com.syrenex.res.cd_back
import com.syrenex.res.cd_edit
import com.syrenex.res.cd_open_link
import org.jetbrains.compose.resources.stringResource

object ComposableSingletonsDetailScreens {
  /**
   * Open-in-new icon; unlike the other icons here, it is tinted with the theme's primary color.
   */
  val openLinkIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.OpenInNew,
      contentDescription = stringResource(Res.string.cd_open_link),
      tint = MaterialTheme.colorScheme.primary
    )
  }

  // Empty row content
  val emptyActions: @Composable RowScope.() -> Unit = {
  }

  /**
   * Auto-mirrored back arrow, which flips direction in right-to-left layouts.
   */
  val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = stringResource(Res.string.cd_back),
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  val editIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Edit,
      contentDescription = stringResource(Res.string.cd_edit),
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  // Empty row content
  val emptyRowContent: @Composable RowScope.() -> Unit = {
  }
}
