/*
 * Holds the lock screen's fixed composable content as stored lambdas: text labels, fingerprint
 * icons, a zero digit and a backspace icon. Each value is built once, when the object is first
 * used, and the same instance is handed out after that. Callers therefore share these content
 * slots instead of creating new lambdas. Strings resolve through stringResource on every
 * composition, so they follow the current locale. Colours and typography come from MaterialTheme
 * wherever the content is placed.
 */
package com.syrenex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.action_unlock
import com.syrenex.res.action_use_pin
import com.syrenex.res.biometric_unlock_hint
import com.syrenex.res.biometric_use_master
import com.syrenex.res.cd_delete
import com.syrenex.res.label_master_password
import org.jetbrains.compose.resources.stringResource

/**
 * No member takes parameters, so each one renders the same thing wherever it is used.
 */
internal object ComposableSingletonsLockScreen {
  /**
   * Content slot with no receiver that shows the master-password label.
   */
  internal val masterPasswordLabel: @Composable () -> Unit = {
      Text(text = stringResource(Res.string.label_master_password))
  }

  /**
   * The RowScope receiver means this can only be invoked where a Row scope is supplied.
   */
  internal val unlockLabel: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(Res.string.action_unlock))
  }

  /**
   * This fingerprint icon is 40 dp in the primary colour; the other fingerprint value differs only
   * in its 30 dp size.
   */
  internal val largeFingerprintIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Fingerprint,
          contentDescription = stringResource(Res.string.biometric_unlock_hint),
          modifier = Modifier.size(40.dp),
          tint = MaterialTheme.colorScheme.primary,
      )
  }

  /**
   * Muted onSurfaceVariant text, matching the secondary use-PIN label further down.
   */
  internal val masterUsePinLabel: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(Res.string.action_use_pin),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  /**
   * Same text and colour as the next value, but the two are separate instances.
   */
  internal val biometricUseMasterLabel: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(Res.string.biometric_use_master),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  internal val pinPadUseMasterLabel: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(Res.string.biometric_use_master),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  internal val fingerprintIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.Default.Fingerprint,
          contentDescription = stringResource(Res.string.biometric_unlock_hint),
          modifier = Modifier.size(30.dp),
          tint = MaterialTheme.colorScheme.primary,
      )
  }

  /**
   * Shows the literal "0" rather than a string resource, so it is not localized.
   */
  internal val zeroDigit: @Composable () -> Unit = {
      Text(
          text = "0",
          style = MaterialTheme.typography.headlineSmall,
          fontWeight = FontWeight.Medium,
          color = MaterialTheme.colorScheme.onSurface,
      )
  }

  /**
   * The AutoMirrored icon flips horizontally in right-to-left layouts.
   */
  internal val backspaceIcon: @Composable () -> Unit = {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.Backspace,
          contentDescription = stringResource(Res.string.cd_delete),
          modifier = Modifier.size(26.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  /**
   * Renders exactly the same content as the earlier use-PIN label.
   */
  internal val biometricUsePinLabel: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(Res.string.action_use_pin),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }
}
