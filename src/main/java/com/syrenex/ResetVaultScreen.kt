/*
 * The vault-reset screen: a warning, the offer to back up first, then the vault deleted, settings
 * reset, quick unlock and reminders cleared, and the caller takes the user to onboarding. Its slot
 * contents (a title, a cancel icon, a warning banner and two button labels) are parameterless
 * top-level lambdas passed straight into a container's slot. The text is looked up through
 * stringResource whenever it composes, so it follows the current locale.
 */
package com.syrenex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.syrenex.sys.ioDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

val resetVaultTitleContent: @Composable () -> Unit = { Text(text = stringResource(Res.string.reset_vault_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }

/**
 * The contentDescription gives the icon a spoken label, since the icon shows no text of its own.
 */
val cancelIconContent: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = stringResource(Res.string.cd_cancel), tint = MaterialTheme.colorScheme.onSurface) }

val resetVaultWarningContent: @Composable () -> Unit = {
    Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // contentDescription is null because the title beside it already states the warning. Icon
        // and text use onErrorContainer, which needs an errorContainer background that the caller
        // must supply.
        Icon(imageVector = Icons.Default.WarningAmber, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onErrorContainer)
        // Because the Row aligns to the top, the icon stays level with the title instead of
        // centering against a wrapped body. This spacer keeps a fixed 12dp gap.
        Spacer(modifier = Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = stringResource(Res.string.reset_vault_warning_title), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onErrorContainer, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(4.dp))
            Text(text = stringResource(Res.string.reset_vault_warning_body), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onErrorContainer)
        }
    }
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this and the continue
 * label can be passed to a Button directly.
 */
val exportButtonContent: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.reset_vault_export_button)) }

val continueButtonContent: @Composable RowScope.() -> Unit = { Text(text = stringResource(Res.string.reset_vault_continue)) }

/**
 * Deletes the vault (which also locks it), forgets the quick-unlock stashes and scheduled
 * reminders, and resets every setting and the language, so the next start is a first run.
 */
internal suspend fun resetVault(platform: Platform, repository: VaultRepository) {
    withContext(ioDispatcher) { repository.deleteVault() }
    platform.quickUnlock.clearPin()
    platform.quickUnlock.clearBiometric()
    runCatching { platform.reminders.clearAll() }
    platform.setAppLanguage(null)
    platform.settings.resetAll()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResetVaultScreen(onBack: () -> Unit, onFinished: () -> Unit) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    // "Back up first" runs the same flow as the Settings backup row.
    val startBackup = remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = resetVaultTitleContent,
                navigationIcon = { IconButton(onClick = onBack, modifier = Modifier.handCursor(), content = cancelIconContent) },
            )
        },
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // The warning draws in onErrorContainer, so it sits on errorContainer.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                content = resetVaultWarningContent,
            )
            Spacer(Modifier.height(24.dp))
            PressScaleOutlinedButton(
                onClick = { startBackup.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                content = exportButtonContent,
            )
            Spacer(Modifier.height(12.dp))
            PressScaleButton(
                onClick = {
                    busy = true
                    scope.launch {
                        resetVault(platform, repository)
                        onFinished()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
                content = continueButtonContent,
            )
        }
    }
    VaultBackupFlow(trigger = startBackup)
}
