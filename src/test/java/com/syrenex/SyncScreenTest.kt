/*
 * Pairs the desktop with a simulated phone through the sync screen. The computer's vault holds one
 * login and DesktopSync runs over an Air shared with the phone side, which serves through
 * BluetoothHelperLink and a SyncServer set to receive a vault. The test presses pair, confirms the
 * code, and waits for the sync message and the phone's name. It then checks that the phone's
 * server reported a newly created vault, which opens with the computer's password and holds the
 * login.
 */
package com.syrenex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.syrenex.sync.Air
import com.syrenex.sync.BluetoothHelperLink
import com.syrenex.sync.DesktopSync
import com.syrenex.sync.PairingStore
import com.syrenex.sync.SyncResult
import com.syrenex.sync.SyncServer
import com.syrenex.sys.DataDir
import java.io.File
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

@OptIn(ExperimentalTestApi::class)
class SyncScreenTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun pairANewPhoneWithTheCodeAndItGetsTheVault() = runComposeUiTest {
        val home = tmp.newFolder("computer")
        val platform = DesktopPlatform(DataDir(home))
        val vault = JsonFileVaultRepository(File(home, JsonFileVaultRepository.VAULT_FILE), SessionKeys())
        vault.createVault("pw")
        vault.upsertLogin(null, LoginItem("Mail", "ann", "s3cret", "mail.example.org", ""))
        val air = Air()
        // SupervisorJob keeps one failed child from cancelling the others; the whole scope is
        // cancelled at the end.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        platform.sync = DesktopSync.start(home, vault, vault.unlocked, air, scope)

        // The phone waits in its onboarding to receive the vault, and its user confirms the code.
        val phoneDir = tmp.newFolder("phone")
        val phoneVault = JsonFileVaultRepository(File(phoneDir, JsonFileVaultRepository.VAULT_FILE), SessionKeys())
        val id = UUID.randomUUID()
        // Runs the phone side alongside the UI; its result is awaited once the screen reports the
        // sync.
        val phone = scope.async {
            BluetoothHelperLink.serve(air, ids = listOf(id)).use {
                // The lambda returning true stands for the phone user confirming the code.
                SyncServer(it, phoneVault, PairingStore(File(phoneDir, "pairings.json")), "Phone", receive = true).serve { true }
            }
        }
        // Waits until the phone is registered in Air under its id, so the pairing click finds it.
        while (!air.serves(id)) Thread.sleep(10)

        setContent {
            CompositionLocalProvider(LocalPlatform provides platform, LocalVaultRepository provides vault) {
                SyncScreen(onBack = {})
            }
        }
        onNodeWithText("Pair new phone").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Codes match").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Codes match").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Synced with Phone.").fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Phone").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(assertIs<SyncResult.Synced>(runBlocking { phone.await() }).vaultCreated)
        // The received vault opens with the computer's master password.
        assertTrue(phoneVault.unlock("pw"))
        assertEquals(listOf("Mail"), phoneVault.vault.value.logins.map { it.name })
        scope.cancel()
    }
}
