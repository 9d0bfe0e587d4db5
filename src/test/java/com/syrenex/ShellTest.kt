/*
 * Drives the desktop app and its parts against real files in a temporary folder. The first test
 * goes through the composed app: onboarding creates the vault, locking brings up the lock screen,
 * a wrong and then a right master password decide the unlock, and a note asked for while locked
 * stays pending until then. The other tests call single pieces directly: handlePinUnlock with
 * state the test holds, DesktopReminders with a channel that records what fires, and
 * DesktopSettings reopened over the same file.
 */
package com.syrenex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.syrenex.res.Res
import com.syrenex.res.action_continue
import com.syrenex.res.action_unlock
import com.syrenex.res.lock_wrong_password
import com.syrenex.res.onboarding_skip
import com.syrenex.sys.DataDir
import com.syrenex.sys.DataFile
import com.syrenex.sys.epochMillis
import com.syrenex.ui.theme.AdytumTheme
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

class ShellTest {
    /**
     * The platform and every repository in a test point into this folder, so settings and the
     * vault file written by one are what the next reads.
     */
    private val dir: File = Files.createTempDirectory("adytum-shell-test").toFile()
    // Resolved in the composition, as the app resolves them.
    private val texts = mutableMapOf<StringResource, String>()
    /**
     * getValue throws for a resource not yet resolved, so lookups only work after setContent has
     * composed once.
     */
    private fun text(res: StringResource) = texts.getValue(res)

    // The test's effects resume on worker threads, where navigation's lifecycle checks would wait
    // for the Swing thread; an unconfined Main takes whichever thread navigates as the main one.
    @OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
    @Test
    fun createLockAndUnlockThroughTheApp() = try {
        Dispatchers.setMain(Dispatchers.Unconfined)
        createLockAndUnlock()
    } finally {
        // Reset in finally so a failing run does not leave Main replaced for the tests that
        // follow.
        Dispatchers.resetMain()
    }

    @OptIn(ExperimentalTestApi::class)
    private fun createLockAndUnlock() = runComposeUiTest {
        // Both start over the empty folder with fresh session keys, so there is no vault yet and
        // the app begins at onboarding.
        val platform = DesktopPlatform(DataDir(dir))
        val repository = JsonFileVaultRepository(File(dir, JsonFileVaultRepository.VAULT_FILE), SessionKeys())
        setContent {
            // Filled during composition, before any click looks a text up.
            for (res in listOf(Res.string.action_continue, Res.string.action_unlock, Res.string.lock_wrong_password, Res.string.onboarding_skip)) {
                texts[res] = stringResource(res)
            }
            // The app takes these instances from composition locals, so the test can inspect the
            // very repository and settings the screens change.
            CompositionLocalProvider(LocalPlatform provides platform, LocalVaultRepository provides repository) {
                AdytumTheme { AdytumApp() }
            }
        }
        // Onboarding: no name, the master password twice, the PIN skipped.
        runOnUiThread { onNodeWithText(text(Res.string.action_continue)).performClick() }
        onNodeWithTag("onboarding_password").performTextInput("pw-1")
        onNodeWithTag("onboarding_repeat").performTextInput("pw-1")
        runOnUiThread { onNodeWithText(text(Res.string.action_continue)).performClick() }
        // The skip button only appears once the password step has finished, hence the long wait.
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText(text(Res.string.onboarding_skip)).fetchSemanticsNodes().isNotEmpty() }
        runOnUiThread { onNodeWithText(text(Res.string.onboarding_skip)).performClick() }
        // onboardingCompleted is a Flow; first() reads its current value, and runBlocking is
        // needed because waitUntil's condition cannot suspend.
        waitUntil(timeoutMillis = 10_000) { runBlocking { platform.settings.onboardingCompleted().first() } }
        assertTrue(repository.unlocked.value)
        // Gives the pending-open request below a real note to point at.
        repository.upsertNote(NoteItem(id = "n1"))

        // Locked: the lock screen shows, and a note asked for meanwhile waits for the unlock.
        runOnUiThread { repository.lock() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("master_password").fetchSemanticsNodes().isNotEmpty() }
        // Asked for while locked, so it must survive the failed attempt and be taken only after
        // the real unlock.
        PendingNoteOpen.request("n1")
        onNodeWithTag("master_password").performTextInput("wrong")
        runOnUiThread { onNodeWithText(text(Res.string.action_unlock)).performClick() }
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithText(text(Res.string.lock_wrong_password)).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(repository.unlocked.value)
        assertEquals("n1", PendingNoteOpen.noteId.value)

        // Cleared so the right password is not appended to "wrong".
        onNodeWithTag("master_password").performTextClearance()
        onNodeWithTag("master_password").performTextInput("pw-1")
        runOnUiThread { onNodeWithText(text(Res.string.action_unlock)).performClick() }
        // The password field vanishing means the lock screen has closed.
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithTag("master_password").fetchSemanticsNodes().isEmpty() }
        assertTrue(repository.unlocked.value)
        // The app sets the pending id back to null once it has taken the request.
        waitUntil(timeoutMillis = 10_000) { PendingNoteOpen.noteId.value == null }
    }

    @Test
    fun fourWrongPinsThenTheRightOneUnlocksButFiveFallBackToTheMasterPassword() = runBlocking {
        val platform = DesktopPlatform(DataDir(dir))
        val session = SessionKeys()
        val repository = JsonFileVaultRepository(File(dir, JsonFileVaultRepository.VAULT_FILE), session)
        repository.createVault("pw")
        // Hands over a copy of the session key bytes, not the session's own array.
        platform.quickUnlock.enablePin("2468".toCharArray(), session.keyBytesOrNull()!!.copyOf())
        // Locked, so every PIN attempt below starts from the locked state.
        repository.lock()

        // The state a lock screen would hold: attempts counts failures since the last reset,
        // method is switched to Master once there are too many.
        val attempts = mutableIntStateOf(0)
        val method = mutableStateOf(UnlockMethod.Pin)
        val errors = mutableIntStateOf(0)
        val status = mutableStateOf("")
        var unlocked = false
        // coroutineScope returns only when everything handlePinUnlock launched in this scope has
        // finished, so each assertion sees a completed attempt.
        suspend fun tryPin(pin: String) = coroutineScope {
            // "too many" is what ends up in status after the limit; the unlock callback only flips
            // the local flag.
            handlePinUnlock("too many", platform, this, { unlocked = true }, "wrong", attempts, method, errors,
                repository, mutableStateOf(true), pin, status)
        }

        repeat(4) { tryPin("1111") }
        // Four failures stay below the limit: still PIN, with four errors counted.
        assertEquals(UnlockMethod.Pin, method.value)
        assertEquals(4, errors.intValue)
        tryPin("2468")
        assertTrue(unlocked && repository.unlocked.value)

        repository.lock()
        unlocked = false
        // attempts is reset by hand because the test owns this state; after five failures in a row
        // the method falls back to Master, status gets "too many" and the right PIN is never
        // tried.
        attempts.intValue = 0
        repeat(5) { tryPin("1111") }
        assertEquals(UnlockMethod.Master, method.value)
        assertEquals("too many", status.value)
        assertFalse(unlocked || repository.unlocked.value)
    }

    @Test
    fun remindersFireAtTheirTimeUnlessRemoved() = runBlocking {
        // Unlimited capacity, so the reminder callback's send never suspends.
        val fired = Channel<String>(Channel.UNLIMITED)
        val reminders = DesktopReminders { fired.send(it.id) }
        val now = epochMillis()
        reminders.sync(
            listOf(
                NoteItem(id = "a", reminderAt = now + 300),
                NoteItem(id = "b", reminderAt = now + 300),
                NoteItem(id = "past", reminderAt = now - 1_000),
                NoteItem(id = "none"),
            )
        )
        reminders.remove("b")
        assertEquals("a", withTimeout(5_000) { fired.receive() })
        delay(500)
        // tryReceive does not wait; null means nothing more was sent.
        assertNull(fired.tryReceive().getOrNull())
    }

    @Test
    fun settingsSurviveARestartAndResetAllClearsThem() = runBlocking {
        val file = DataFile(File(dir, "settings.json"))
        val settings = DesktopSettings(file)
        settings.completeOnboarding("Sam", pinEnabled = true, biometricEnabled = false)
        settings.setAutoLockTimeout(AutoLockTimeout.ONE_MINUTE)
        settings.setPasswordOptions(PasswordOptions(length = 24, symbols = false))

        val restarted = DesktopSettings(file)
        assertTrue(restarted.onboardingCompleted().first())
        assertEquals("Sam", restarted.userName().first())
        assertTrue(restarted.pinEnabled().first())
        assertEquals(AutoLockTimeout.ONE_MINUTE, restarted.autoLockTimeout().first())
        assertEquals(PasswordOptions(length = 24, symbols = false), restarted.passwordOptions().first())

        restarted.resetAll()
        val reset = DesktopSettings(file)
        assertFalse(reset.onboardingCompleted().first())
        assertFalse(reset.pinEnabled().first())
    }
}
