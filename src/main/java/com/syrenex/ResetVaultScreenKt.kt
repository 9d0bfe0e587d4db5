/*
 * Supplies ready-made composable slot contents for the vault-reset screen: a title, a cancel icon,
 * a warning banner and two button labels. Each is a parameterless top-level lambda that callers
 * pass straight into a container's slot. The text is looked up through stringResource whenever it
 * composes, so it follows the current locale.
 */
package com.syrenex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.cd_cancel
import com.syrenex.res.reset_vault_continue
import com.syrenex.res.reset_vault_export_button
import com.syrenex.res.reset_vault_title
import com.syrenex.res.reset_vault_warning_body
import com.syrenex.res.reset_vault_warning_title
import org.jetbrains.compose.resources.stringResource

val resetVaultTitleContent: @Composable () -> Unit = { Text(text = stringResource(Res.string.reset_vault_title), style = androidx.compose.material3.MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }

/**
 * The contentDescription gives the icon a spoken label, since the icon shows no text of its own.
 */
val cancelIconContent: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(Res.string.cd_cancel), tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurface) }

val resetVaultWarningContent: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // contentDescription is null because the title beside it already states the warning. Icon
        // and text use onErrorContainer, which needs an errorContainer background that the caller
        // must supply.
        Icon(imageVector = Icons.Default.WarningAmber, contentDescription = null, modifier = Modifier.size(24.dp), tint = androidx.compose.material3.MaterialTheme.colorScheme.onErrorContainer)
        // Because the Row aligns to the top, the icon stays level with the title instead of
        // centering against a wrapped body. This spacer keeps a fixed 12dp gap.
        Spacer(modifier = Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = stringResource(Res.string.reset_vault_warning_title), style = androidx.compose.material3.MaterialTheme.typography.titleSmall, color = androidx.compose.material3.MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = stringResource(Res.string.reset_vault_warning_body), style = androidx.compose.material3.MaterialTheme.typography.bodyMedium, color = androidx.compose.material3.MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this and the continue
 * label can be passed to a Button directly.
 */
val exportButtonContent: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.reset_vault_export_button)) }

val continueButtonContent: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.reset_vault_continue)) }
