/*
 * Runs the settings jobs (backup and restore, master password change, reset and theme choice)
 * against real DesktopPlatform objects and vault files in JUnit temporary folders. Results are
 * checked by reopening the files with new repository and platform objects, so only what reached
 * disk counts. vaultWithPinIn relies on the session holding key bytes once createVault has run,
 * and enables a quick-unlock PIN from them.
 */
package com.syrenex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.syrenex.sys.DataDir
import com.syrenex.ui.theme.ThemeMode
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The settings jobs as the program runs them: the desktop platform and vault files in temporary data folders. */
@OptIn(ExperimentalTestApi::class)
class SettingsJobsTest {
    /**
     * The TemporaryFolder rule gives each test its own folders and removes them afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Uses the VAULT_FILE name, so the reset test checks the exact file the program writes.
     */
    private fun vaultIn(home: File, session: SessionKeys = SessionKeys()) =
        JsonFileVaultRepository(File(home, JsonFileVaultRepository.VAULT_FILE), session)

    /** A new vault under [password] with a PIN set up for quick unlock. */
    private fun vaultWithPinIn(home: File, platform: Platform, password: String): JsonFileVaultRepository {
        val session = SessionKeys()
        val vault = vaultIn(home, session)
        vault.createVault(password)
        // Passes a copy of the session's key bytes, so the callee never receives the session's own
        // array.
        runBlocking { enableQuickUnlockPin(platform, "1234", session.keyBytesOrNull()!!.copyOf()) }
        return vault
    }

    @Test
    fun backupRestoresIntoAFreshDataFolderWithItsPasswordOnly() = runBlocking {
        val home = tmp.newFolder("home")
        val vault = vaultIn(home)
        vault.createVault("correct horse")
        vault.upsertLogin(null, LoginItem("Mail", "me", "secret", "", ""))
        val busy = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val pending = mutableStateOf<ByteArray?>(null)
        var name = ""
        // The name callback receives the backup's file name and pending receives its bytes, which
        // are written out next.
        vaultBackupExport("wrong", mutableStateOf(true), { name = it }, busy, vault, "correct horse", error, pending)
        val backup = File(tmp.root, name)
        // A PickedFile that writes to and reads from a plain file in the temporary root.
        val picked = object : PickedFile {
            override fun write(bytes: ByteArray) = backup.writeBytes(bytes)
            override fun readBytes() = backup.readBytes()
        }
        saveBackupFile(DesktopPlatform(DataDir(home)), "saved", "failed", picked, pending.value!!)

        // Restoring into a different, empty data folder shows that the backup needs nothing but
        // its password.
        val fresh = tmp.newFolder("fresh")
        val platform = DesktopPlatform(DataDir(fresh))
        val restored = vaultIn(fresh)
        val bytes = picked.readBytes()
        val showPassword = mutableStateOf(true)
        val backupBytes = mutableStateOf<ByteArray?>(bytes)
        val showSuccess = mutableStateOf(false)
        // A wrong password sets error to the first message and leaves success false; the correct
        // one clears the error and loads the logins.
        restoreVaultFlow("wrong password", "invalid", "failed", platform, busy, restored, bytes, "wrong horse",
            error, showPassword, backupBytes, showSuccess)
        assertEquals("wrong password", error.value)
        assertFalse(showSuccess.value)
        restoreVaultFlow("wrong password", "invalid", "failed", platform, busy, restored, bytes, "correct horse",
            error, showPassword, backupBytes, showSuccess)
        assertTrue(showSuccess.value)
        assertNull(error.value)
        assertEquals(listOf("Mail"), restored.vault.value?.logins?.map { it.name })
    }

    @Test
    fun changeMasterRefusesTheWrongCurrentPasswordAndTakesTheNewOne() = runComposeUiTest {
        val home = tmp.newFolder()
        val platform = DesktopPlatform(DataDir(home))
        val vault = vaultWithPinIn(home, platform, "old password")
        var left = false
        setContent {
            CompositionLocalProvider(LocalPlatform provides platform, LocalVaultRepository provides vault) {
                ChangeMasterPasswordScreen(onBack = { left = true })
            }
        }
        val current = onNode(hasSetTextAction() and hasText("Current master password"))
        current.performTextInput("not it")
        onNode(hasSetTextAction() and hasText("New master password")).performTextInput("new password")
        onNode(hasSetTextAction() and hasText("Repeat new master password")).performTextInput("new password")
        onNodeWithText("Save").performClick()
        // Checking the master password is slow, so the test waits up to 20 seconds for the error
        // text.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Wrong master password.").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(left)
        current.performTextClearance()
        current.performTextInput("old password")
        onNodeWithText("Save").performClick()
        waitUntil(timeoutMillis = 20_000) { left }
        // After the change, the PIN for quick unlock is gone, and the file on disk opens only with
        // the new password.
        assertFalse(platform.quickUnlock.hasPin())
        val reopened = vaultIn(home)
        assertFalse(reopened.unlock("old password"))
        assertTrue(reopened.unlock("new password"))
    }

    @Test
    fun resetLeavesNoVaultNoSettingsAndNoQuickUnlock() = runBlocking {
        val home = tmp.newFolder()
        val platform = DesktopPlatform(DataDir(home))
        val vault = vaultWithPinIn(home, platform, "pw")
        // Settings are written before the reset, so the restarted platform shows they were cleared
        // from disk.
        platform.settings.completeOnboarding("Ann", true, false)
        resetVault(platform, vault)
        val restarted = DesktopPlatform(DataDir(home))
        assertFalse(File(home, JsonFileVaultRepository.VAULT_FILE).exists())
        assertFalse(restarted.settings.onboardingCompleted().first())
        assertEquals("", restarted.settings.userName().first())
        assertFalse(restarted.quickUnlock.hasPin())
    }

    @Test
    fun aChosenThemeIsStillThereAfterARestart() = runComposeUiTest {
        val home = tmp.newFolder()
        val platform = DesktopPlatform(DataDir(home))
        setContent {
            CompositionLocalProvider(LocalPlatform provides platform, LocalVaultRepository provides vaultIn(home)) {
                SettingsScreen({}, {}, {}, {}, {})
            }
        }
        onNodeWithText("Theme").performClick()
        onNodeWithText("Dark").performClick()
        // Polls a fresh platform's stored theme until the choice has been written.
        waitUntil(timeoutMillis = 10_000) { runBlocking { DesktopPlatform(DataDir(home)).settings.themeMode().first() } == ThemeMode.DARK }
        onNodeWithText("Dark").assertExists()
    }
}
