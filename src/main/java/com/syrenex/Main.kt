/*
 * Starts the desktop app: checks the crypto engine once, opens the vault file in the data folder
 * (the system property adytum.data, else the environment variable ADYTUM_DATA, else ~/.adytum) and
 * shows one window with the app inside the theme the settings choose.
 */
package com.syrenex

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.syrenex.crypto.CryptoCheck
import com.syrenex.crypto.JvmCrypto
import com.syrenex.res.Res
import com.syrenex.res.app_name
import com.syrenex.sync.DesktopSync
import com.syrenex.sync.ProcessHelperStarter
import com.syrenex.sys.DataDir
import com.syrenex.ui.theme.AdytumTheme
import com.syrenex.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.compose.resources.stringResource

fun main() {
    // Throws, and so stops the start, if the engine answers any known question wrongly.
    CryptoCheck.run(JvmCrypto)
    val dataDir = DataDir(
        File(
            System.getProperty("adytum.data")
                ?: System.getenv("ADYTUM_DATA")
                ?: File(System.getProperty("user.home"), ".adytum").path
        )
    )
    dataDir.create()
    val platform = DesktopPlatform(dataDir)
    val repository = JsonFileVaultRepository(File(dataDir.dir, JsonFileVaultRepository.VAULT_FILE))
    // Sync rides the Bluetooth helper program set for this program; without one there is no sync.
    platform.sync = ProcessHelperStarter.fromSetting()?.let {
        DesktopSync.start(dataDir.dir, repository, repository.unlocked, it, CoroutineScope(SupervisorJob() + Dispatchers.Default))
    }

    showWindow(platform, repository)
}

/** One window with the app inside the theme the settings choose; the screens get [shown] as their Platform. */
fun showWindow(platform: DesktopPlatform, repository: VaultRepository, shown: Platform = platform) {
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = stringResource(Res.string.app_name),
            state = rememberWindowState(width = 960.dp, height = 720.dp),
        ) {
            remember(window) { platform.window = window }
            val themeMode by remember { platform.settings.themeMode() }.collectAsState(ThemeMode.SYSTEM)
            CompositionLocalProvider(
                LocalPlatform provides shown,
                LocalVaultRepository provides repository,
                LocalAppLocale provides platform.appLocale,
            ) {
                AdytumTheme(themeMode = themeMode) {
                    Box {
                        AdytumApp()
                        platform.MessageHost(Modifier.align(Alignment.BottomCenter))
                    }
                }
            }
        }
    }
}
