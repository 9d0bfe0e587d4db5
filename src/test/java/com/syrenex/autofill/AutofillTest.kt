/*
 * Tests the autofill steps on plain data. FormClassifier sorts fields into username, password,
 * new-password and code slots using Android input types, autofill hints and HTML attributes.
 * fillTargetOf and loginsFor then pick the vault logins that belong to a browser's site.
 * PasswordRules parses a site's rule string, and every password from generatePassword has to
 * satisfy it. The matching test loads the public suffix list through PublicSuffixes.get inside
 * runBlocking.
 */
package com.syrenex.autofill

import com.syrenex.LoginItem
import com.syrenex.PasswordOptions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AutofillTest {
    // android.text.InputType: class text with the email, password and plain variations.
    private val email = 0x21
    private val password = 0x81
    private val text = 0x01

    @Test
    fun signInFormGivesUsernameAndPassword() {
        // The search_box text field gets no slot. The one-time-code hint puts its field in codes
        // and sets codesDeclared.
        val form = FormClassifier.classify(listOf(
            FieldInfo(0, inputType = text, idEntry = "search_box"),
            FieldInfo(1, inputType = email, idEntry = "email"),
            FieldInfo(2, inputType = password, idEntry = "password"),
            FieldInfo(3, inputType = text, autofillHints = listOf("one-time-code")),
        ))
        assertEquals(ParsedForm(usernames = listOf(1), passwords = listOf(2), newPasswords = emptyList(), codes = listOf(3), codesDeclared = true), form)
    }

    @Test
    fun signUpFormGivesNewPasswords() {
        // Both password-typed fields end up in newPasswords, the confirm field included, so
        // passwords stays empty.
        val form = FormClassifier.classify(listOf(
            FieldInfo(0, htmlAttributes = mapOf("type" to "text", "name" to "login")),
            FieldInfo(1, htmlAttributes = mapOf("type" to "password", "autocomplete" to "new-password")),
            FieldInfo(2, htmlAttributes = mapOf("type" to "password", "name" to "confirm")),
        ))
        assertEquals(listOf(0), form.usernames)
        assertEquals(emptyList(), form.passwords)
        assertEquals(listOf(1, 2), form.newPasswords)
    }

    @Test
    fun loginsMatchTheSiteByRegistrableDomain() = runBlocking {
        val psl = PublicSuffixes.get()
        fun login(url: String) = LoginItem(url, "ann", "pw", url, "")
        val vault = listOf(login("https://shop.example.co.uk/login"), login("example.co.uk"), login("https://example-co.uk"),
            login("https://co.uk"), login("javascript:alert(1)"))
        // The reported domain comes back lower-cased inside a Site target that keeps the browser
        // package.
        val target = fillTargetOf("org.mozilla.firefox", "WWW.Example.co.uk")
        assertEquals(FillTarget.Site("www.example.co.uk", "org.mozilla.firefox"), target)
        // Only the bare example.co.uk and its shop subdomain match. The look-alike example-co.uk,
        // the public suffix co.uk itself and the javascript: entry are dropped. The expected order
        // is not the vault order.
        assertEquals(listOf("example.co.uk", "https://shop.example.co.uk/login"), loginsFor(vault, target, psl).map { it.url })
        // An app that reports a domain is no browser: only its listed package matches.
        assertEquals(emptyList(), loginsFor(vault, fillTargetOf("com.evil.app", "example.co.uk"), psl))
    }

    @Test
    fun generatedPasswordMeetsTheSiteRules() {
        val rules = PasswordRules.parse("minlength: 20; maxlength: 24; required: upper; required: digit; required: [-_]; allowed: lower; max-consecutive: 2")!!
        assertEquals(listOf(20, 24, 2), listOf(rules.minLength, rules.maxLength, rules.maxConsecutive))
        // Repeated because the generator is random, so a single pass could satisfy the rules by
        // chance.
        repeat(20) {
            // The rule minlength 20 wins over the requested length 8, so every password is 20
            // characters long. The required [-_] class still appears even though symbols is false.
            val pw = generatePassword(rules, PasswordOptions(length = 8, symbols = false, avoidSimilar = true))
            assertTrue(pw.length == 20 && pw.any { it.isUpperCase() } && pw.any { it.isDigit() } && pw.any { it in "-_" }, pw)
            // The regex (.)\1\1 finds three equal characters in a row, which max-consecutive: 2
            // forbids.
            assertTrue(pw.all { it in rules.all } && pw.none { it in "l1IO0o" } && !Regex("(.)\\1\\1").containsMatchIn(pw), pw)
        }
    }
}
