/*
 * Drives the home and browse screens under Compose UI tests against a real vault file in a
 * temporary folder. The platform is a reflection proxy that records clipboard copies, opened links
 * and shown messages into lists, and the tests then check those lists. JUnit makes a new instance
 * for each test, so the vault seeded in the field initializer always holds exactly three logins,
 * one card, one ID, one note and one category. Screens reach the proxy and the vault through the
 * composition locals that show supplies. browse sends every open callback into the opened list.
 */
package com.syrenex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.ComposeUiTest
import com.syrenex.totp.TotpKey
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.Locale
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class BrowseScreensTest {
    /**
     * Each copy is stored as its text paired with its clear delay in seconds, taken from
     * copyToClipboard arguments 1 and 3.
     */
    private val copied = mutableListOf<Pair<String, Int>>()
    /**
     * Every link handed to openWebLink, in call order, whether or not the browser then reports
     * success.
     */
    private val browsed = mutableListOf<String>()
    private val messages = mutableListOf<String>()
    /**
     * openWebLink's return value; setting it to false makes the proxy still record the link but
     * answer as a browser that could not open it.
     */
    private var browserWorks = true

    /** A computer whose clipboard records what is copied, with the seconds until it is cleared. */
    private val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Platform::class.java)) { _, method, args ->
        when (method.name) {
            "getDevice" -> Device.Linux
            "copyToClipboard" -> copied.add(args[1] as String to args[3] as Int)
            "showsSystemCopyConfirmation" -> false
            "openWebLink" -> browsed.add(args[0] as String) && browserWorks
            "showMessage" -> messages.add(args[0] as String)
            else -> error(method.name)
        }
    } as Platform

    /**
     * repository() opens a new repository object on the same file each time, so a test can read
     * what was written to disk rather than vault's in-memory state.
     */
    private val dir = Files.createTempDirectory("browse").toFile()
    private fun repository() = JsonFileVaultRepository(File(dir, "vault.enc"), SessionKeys())

    /**
     * github is the only favourite and, with mail, the only login carrying a TOTP secret; bank has
     * none, which is why home counts two codes.
     */
    private val github = LoginItem("GitHub", "ann", "pw1", "github.com", "", totp = "JBSWY3DPEHPK3PXP", favorite = true)
    private val mail = LoginItem("Mail", "ann@mail", "pw2", "mail.example.org", "", totp = "JBSWY3DPEHPK3PXQ")
    private val bank = LoginItem("Bank", "bob", "pw3", "bank.example", "")
    private val card = CardItem("Visa Gold", "CREDIT", "4242", "4242424242424242", "12/29", "123", "Ann")
    private val id = IdItem("PASSPORT", "Ann Example", "X1234567", "1990-01-01", "2031-05-01", "DE")

    /**
     * A null first argument to the upsert calls adds each item as a new one.
     */
    private val vault = repository().apply {
        createVault("pw", listOf(Category(name = "Work")))
        listOf(github, mail, bank).forEach { upsertLogin(null, it) }
        upsertCard(null, card)
        upsertId(null, id)
        upsertNote(NoteItem(title = "Shopping"))
    }

    /**
     * Pins the default locale so the English labels and descriptions the tests search for are the
     * ones rendered.
     */
    @BeforeTest
    fun english() = Locale.setDefault(Locale.ENGLISH)

    /**
     * Any platform method the screen calls beyond the five the proxy handles fails with
     * error(method.name), so a screen that starts using more of Platform breaks these tests.
     */
    private fun ComposeUiTest.show(content: @Composable () -> Unit) = setContent {
        CompositionLocalProvider(LocalPlatform provides platform, LocalVaultRepository provides vault, content = content)
    }

    private val opened = mutableListOf<String>()

    /**
     * The positional lambdas record an id, a category name, or for the last one the string itself
     * into opened, so the tests depend on the order of BrowseScreen's parameters.
     */
    private fun ComposeUiTest.browse(tab: String) = show {
        BrowseScreen(tab, {}, { opened += it.id }, {}, { opened += it.id }, { opened += it.id }, { opened += it.name }, {}, { opened += it })
    }

    @Test
    fun homeCountsEachCollection() = runComposeUiTest {
        show { HomeScreen(null, null, "Ann", {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        onNodeWithText("Hello, Ann").assertExists()
        // Counts are matched by content description; "Codes, 2 codes" counts only github and mail,
        // the logins with a TOTP secret.
        listOf("Logins: 3", "Cards: 1", "IDs: 1", "Categories: 1", "Notes, 1 note", "Codes, 2 codes")
            .forEach { onNodeWithContentDescription(it).assertExists() }
    }

    @Test
    fun tabsListAndOpenTheirItems() = runComposeUiTest {
        // Starting on the cards tab, the test switches tabs by their labels, so opened collects
        // card, ID and note ids in click order.
        browse("cards")
        onNodeWithText("Visa Gold").performClick()
        onNodeWithText("IDs").performClick()
        onNodeWithText("Ann Example").performClick()
        onNodeWithText("Notes").performClick()
        onNodeWithText("Shopping").performClick()
        assertEquals(listOf(card.id, id.id, vault.vault.value.notes.single().id), opened)
    }

    @Test
    fun searchNarrowsAndSaysWhenNothingMatches() = runComposeUiTest {
        browse("logins")
        // Typing "MAIL" still finds "Mail" and hides "Bank", so the search is expected to ignore
        // case.
        onNodeWithContentDescription("Search").performClick()
        onNode(hasSetTextAction()).performTextInput("MAIL")
        onNodeWithText("Mail").assertExists()
        onNodeWithText("Bank").assertDoesNotExist()
        onNode(hasSetTextAction()).performTextReplacement("zzz")
        onNodeWithText("No results").assertExists()
    }

    @Test
    fun quickActionsCopyWithATimedClear() = runComposeUiTest {
        browse("logins")
        // Index 1 is the second login row's menu, which is Mail's, as the copied password pw2
        // confirms.
        onAllNodesWithContentDescription("Quick actions")[1].performClick()
        onNodeWithText("Copy password").performClick()
        onAllNodesWithContentDescription("Quick actions")[1].performClick()
        onNodeWithText("Copy one-time code").performClick()
        assertEquals("pw2", copied[0].first)
        // The expected code comes from the same secret and the current clock, read just after the
        // copy.
        assertEquals(TotpKey.parse(mail.totp)!!.code(System.currentTimeMillis()), copied[1].first)
        assertTrue(copied.all { it.second > 0 }, "every copy is cleared later")
    }

    @Test
    fun websiteOpensOnlyWebAddresses() {
        openUrl(platform, " example.org/login ", "failed")
        openUrl(platform, "http://intranet.example", "failed")
        openUrl(platform, "javascript:alert(1)", "failed")
        openUrl(platform, "file:///etc/passwd", "failed")
        assertEquals(listOf("https://example.org/login", "http://intranet.example"), browsed)
        assertEquals(listOf("failed", "failed"), messages)
        // With the browser reporting failure, the link is still handed over and one more message
        // is shown, making three.
        browserWorks = false
        openUrl(platform, "example.org", "failed")
        assertEquals(3, messages.size, "a browser that can't open says so")
    }

    @Test
    fun reorderedCodesSurviveARestart() = runComposeUiTest {
        // After GitHub moves below Mail, a fresh repository unlocked with "pw" reads totpOrder
        // from disk, proving the new order was persisted.
        browse("codes")
        onNodeWithContentDescription("Reorder codes").performClick()
        onNodeWithText("GitHub", substring = true).performCustomAccessibilityActionWithLabel("Move down")
        assertEquals(listOf(mail.id, github.id), repository().apply { unlock("pw") }.vault.value.totpOrder)
    }
}
