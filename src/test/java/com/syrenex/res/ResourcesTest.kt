/*
 * Checks that the generated resource accessors point at the right bytes: strings and plurals
 * resolve to their English text with arguments filled in, the German record file is used when the
 * default locale is German, and a bundled font loads from the class path.
 */
package com.syrenex.res

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.text.platform.LoadedFont
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import org.junit.Rule
import org.junit.Test

class ResourcesTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun stringsResolveWithArguments() {
        val texts = mutableListOf<String>()
        rule.setContent {
            texts += stringResource(Res.string.app_name)
            texts += stringResource(Res.string.about_version, "2.1", 42L)
            texts += stringResource(Res.string.totp_import_batch, 1, 3)
        }
        rule.waitForIdle()
        assertEquals(listOf("Adytum", "Version 2.1 (42)", "Part 1 of 3"), texts.takeLast(3))
    }

    @Test
    fun pluralsPickOneOrOther() {
        val texts = mutableListOf<String>()
        rule.setContent {
            texts += pluralStringResource(Res.plurals.item_count, 1, 1)
            texts += pluralStringResource(Res.plurals.item_count, 5, 5)
        }
        rule.waitForIdle()
        assertEquals(listOf("1 item", "5 items"), texts.takeLast(2))
    }

    @Test
    fun germanDefaultLocaleReadsGermanRecords() {
        // Compose resources take the language from the JVM default locale.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMAN)
        try {
            val texts = mutableListOf<String>()
            rule.setContent {
                texts += stringResource(Res.string.action_cancel)
                texts += stringResource(Res.string.autofill_for, "Beispiel")
                texts += pluralStringResource(Res.plurals.item_count, 1, 1)
                texts += pluralStringResource(Res.plurals.item_count, 2, 2)
            }
            rule.waitForIdle()
            assertEquals(listOf("Abbrechen", "Für Beispiel", "1 Eintrag", "2 Einträge"), texts.takeLast(4))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun fontLoadsFromClassPath() {
        var font: androidx.compose.ui.text.font.Font? = null
        rule.setContent { font = Font(Res.font.marcellus_regular) }
        rule.waitForIdle()
        val loaded = assertIs<LoadedFont>(font)
        assertTrue(loaded.data.size > 1000, "font file is empty")
    }
}
