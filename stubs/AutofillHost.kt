/*
 * Stand-in for the phone system's autofill service, which is not part of this program: it does the
 * host's part and no more. It describes a site's sign-in form as the system would (fields with
 * their hints and input types), classifies it, finds the fill target and the matching and suggested
 * logins of a small vault, and shows the pick, save and generate screens one after another in a
 * window, printing what would be filled. Run it with
 * `mvn -q -B -o compile exec:exec -Dmain.class=com.syrenex.AutofillHostKt`.
 */
package com.syrenex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.syrenex.autofill.FieldInfo
import com.syrenex.autofill.FormClassifier
import com.syrenex.autofill.PublicSuffixes
import com.syrenex.autofill.fillTargetOf
import com.syrenex.autofill.loginsFor
import com.syrenex.autofill.suggestedLogins
import com.syrenex.autofill.suggestedName
import com.syrenex.res.Res
import com.syrenex.res.app_name
import com.syrenex.sys.DataDir
import com.syrenex.ui.theme.AdytumTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.stringResource

fun main() {
    // A browser showing https://accounts.example.co.uk/signin: an email field and a password field
    // (android.text.InputType: text|emailAddress = 0x21, text|password = 0x81).
    val browser = "org.mozilla.firefox"
    val fields = listOf(
        FieldInfo(0, autofillHints = listOf("emailAddress"), inputType = 0x21, idEntry = "email"),
        FieldInfo(1, autofillHints = listOf("password"), inputType = 0x81, idEntry = "password"),
    )
    val form = FormClassifier.classify(fields)
    val target = fillTargetOf(browser, "accounts.example.co.uk")
    val vault = listOf(
        LoginItem("Example", "ann@example.co.uk", "correct horse", "https://www.example.co.uk", ""),
        LoginItem("Example shop", "ann", "battery staple", "shop.example.co.uk", ""),
        LoginItem("Look-alike", "ann", "phished", "https://example-co.uk", ""),
    )
    val psl = runBlocking { PublicSuffixes.get() }
    val matching = loginsFor(vault, target, psl)
    val suggested = suggestedLogins(vault, "Sign in - Example", "accounts.example.co.uk", psl)
    println("form: $form")
    println("target: $target")
    println("matching logins: ${matching.map { it.name }}; suggested: ${suggested.map { it.name }}")

    fun fill(username: String, password: String) {
        form.usernames.forEach { println("fill field $it with $username") }
        (form.passwords + form.newPasswords).forEach { println("fill field $it with a password of ${password.length} characters") }
    }

    val dataDir = DataDir(File(System.getenv("ADYTUM_DATA") ?: File(System.getProperty("java.io.tmpdir"), "adytum-autofill-host").path))
    dataDir.create()
    val platform = DesktopPlatform(dataDir)
    application {
        Window(onCloseRequest = ::exitApplication, title = stringResource(Res.string.app_name)) {
            var screen by remember { mutableStateOf("pick") }
            CompositionLocalProvider(LocalPlatform provides platform) {
                AdytumTheme {
                    when (screen) {
                        "pick" -> AutofillPickScreen(
                            place = suggestedName(target, null),
                            suggested = matching,
                            all = vault,
                            onPick = {
                                fill(it.username, it.password)
                                screen = "save"
                            },
                            onCancel = { screen = "save" },
                        )
                        // After the user typed a new password into the form and sent it.
                        "save" -> AutofillSaveScreen(
                            place = suggestedName(target, null),
                            initialName = suggestedName(target, null),
                            initialUsername = "ann@example.co.uk",
                            password = "typed password",
                            existing = matching.firstOrNull(),
                            onSaveNew = { name, username, _ ->
                                println("save a new login \"$name\" for $username")
                                screen = "generate"
                            },
                            onUpdate = {
                                println("update the password of \"${it.name}\"")
                                screen = "generate"
                            },
                            onCancel = { screen = "generate" },
                        )
                        else -> AutofillGenerateScreen(
                            place = suggestedName(target, null),
                            initialUsername = "ann@example.co.uk",
                            onUse = { username, password ->
                                fill(username, password)
                                exitApplication()
                            },
                            onCancel = ::exitApplication,
                        )
                    }
                }
            }
        }
    }
}
