/*
 * Exercises the login, card and category forms and the category contents screen through Compose UI
 * tests. Each test gets a new vault in a temporary folder, seeded with one category named "Work"
 * and, where the screen needs one, a real DesktopPlatform over another temporary folder. Tests
 * find fields by their label text, type, press Save, and then read the repository's vault to see
 * what was stored. In this way they check each form's validation together with its save path.
 */
package com.syrenex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import com.syrenex.sys.DataDir

@OptIn(ExperimentalTestApi::class)
class ItemFormsTest {
    /**
     * A new vault for each test instance, so logins.single() and categories.single() see only this
     * test's items.
     */
    private val repository = JsonFileVaultRepository(File(Files.createTempDirectory("forms").toFile(), "vault.enc"), SessionKeys())
        .apply { createVault("pw", listOf(Category(name = "Work"))) }
    private val platform = DesktopPlatform(DataDir(Files.createTempDirectory("platform").toFile()))

    @Test
    fun loginFormSavesAGeneratedPasswordAndACustomField() = runComposeUiTest {
        setContent {
            CompositionLocalProvider(LocalPlatform provides platform, LocalVaultRepository provides repository) {
                LoginForm(item = null, onBack = {}, onSave = {})
            }
        }
        // Save starts disabled while the required name is empty.
        onNodeWithText("Save").assertIsNotEnabled()
        onNodeWithText("Name").performTextInput("Mail")
        // The generated password is checked below against the default PasswordOptions length.
        onNodeWithContentDescription("Generate password").performClick()
        // performScrollTo comes before each action because the custom-field controls can lie below
        // the visible part of the form.
        onNodeWithText("Add field").performScrollTo().performClick()
        onNodeWithText("Field name").performScrollTo().performTextInput("PIN")
        onNodeWithText("Value").performScrollTo().performTextInput("1234")
        onNodeWithText("Save").performClick()
        val login = repository.vault.value!!.logins.single()
        assertEquals("Mail", login.name)
        assertEquals(PasswordOptions().length, login.password.length)
        assertEquals(listOf("PIN" to "1234"), login.customFields.map { it.label to it.value })
        assertTrue(login.modifiedAt > 0)
    }

    @Test
    fun cardFormGroupsTheNumberAndChecksTheExpiry() = runComposeUiTest {
        var saved = false
        setContent {
            CompositionLocalProvider(LocalVaultRepository provides repository) {
                CardForm(item = null, onBack = {}, onSave = { saved = true })
            }
        }
        onNodeWithText("Bank or card name").performTextInput("Bank")
        // Spaces and dashes in the input are regrouped into blocks of four digits for display,
        // while the stored number holds digits only.
        onNodeWithText("Card number").performTextInput("5500 0000-0000 0004")
        onNodeWithText("5500 0000 0000 0004").assertExists()
        // "1327" shows as "13/27"; month 13 keeps Save disabled until "1227" replaces it.
        onNodeWithText("Expiry (MM/YY)").performTextInput("1327")
        onNodeWithText("Save").assertIsNotEnabled()
        onNodeWithText("13/27").performTextReplacement("1227")
        onNodeWithText("12/27").assertExists()
        onNodeWithText("Save").assertIsEnabled().performClick()
        val card = repository.vault.value!!.cards.single()
        assertEquals(listOf("5500000000000004", "0004", "12/27"), listOf(card.fullNumber, card.last4, card.expiry))
        assertEquals(true, saved)
    }

    @Test
    fun addLoginsToACategory() = runComposeUiTest {
        // A login with no category, so the Work screen starts with "No logins".
        repository.upsertLogin(null, LoginItem("Mail", "ann", "pw", "", ""))
        setContent {
            CompositionLocalProvider(LocalPlatform provides platform, LocalVaultRepository provides repository) {
                CategoryContentsScreen(name = "Work", onBack = {}, onEdit = {}, onOpenLogin = {}, onEditLogin = {})
            }
        }
        onNodeWithText("No logins").assertExists()
        onNodeWithText("Add logins").performClick()
        onNodeWithText("Mail").performClick()
        // The dialog's confirm button has the same text as the screen's button, so it is told
        // apart by having a dialog ancestor.
        onNode(hasText("Add logins") and hasAnyAncestor(isDialog())).performClick()
        onNodeWithText("Mail").assertExists()
        assertEquals(listOf("Work"), repository.vault.value!!.logins.map { it.category })
    }

    @Test
    fun renamingACategoryKeepsItsLogins() = runComposeUiTest {
        repository.upsertLogin(null, LoginItem("Mail", "ann", "pw", "", "", category = "Work"))
        val work = repository.vault.value!!.categories.single()
        setContent {
            CompositionLocalProvider(LocalVaultRepository provides repository) {
                CategoryForm(category = work, onCancel = {}, onSaved = {})
            }
        }
        // An empty name disables Save; the cleared field is then found by its label, Name.
        onNodeWithText("Work").performTextReplacement("")
        onNodeWithText("Save").assertIsNotEnabled()
        onNodeWithText("Name").performTextInput("Jobs")
        onNodeWithText("Save").performClick()
        val data = repository.vault.value!!
        assertEquals(listOf("Jobs"), data.categories.map { it.name })
        // Logins that pointed at the old name now carry the new one.
        assertEquals(listOf("Jobs"), data.logins.map { it.category })
    }
}
