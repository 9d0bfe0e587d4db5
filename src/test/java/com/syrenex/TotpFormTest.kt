/*
 * The TOTP form's QR paths, with QR images drawn here: a single otpauth key from an image file,
 * a three-key authenticator export pasted from the clipboard, a key seen by the camera, and the
 * error messages for an image with no QR, a QR that holds no key, an empty clipboard and a typed
 * key that is not one. Codes are checked in the vault the form saved to. Alone, as a login form
 * holds it, the key editor takes one account of an export and refuses one with no usable code.
 */
package com.syrenex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.ComposeUiTest

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syrenex.res.Res
import com.syrenex.res.action_ok
import com.syrenex.res.action_save
import com.syrenex.res.totp_delete_image_title
import com.syrenex.res.totp_import_to_login
import com.syrenex.res.totp_import_to_new
import com.syrenex.res.totp_import_unsupported
import com.syrenex.res.totp_key_invalid
import com.syrenex.res.totp_no_qr
import com.syrenex.res.totp_paste_qr
import com.syrenex.res.totp_qr_from_image
import com.syrenex.res.totp_qr_not_key
import com.syrenex.res.totp_scan_qr
import com.syrenex.sys.DataDir
import com.syrenex.totp.ArgbImage
import com.syrenex.totp.TotpKey

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@OptIn(ExperimentalTestApi::class)
class TotpFormTest {
    private val dir: File = Files.createTempDirectory("totp").toFile()
    private val repo = JsonFileVaultRepository(File(dir, "vault.enc"), SessionKeys()).apply {
        createVault("pw")
        upsertLogin(null, LoginItem("GitHub", "ann", "x", "github.com", ""))
        upsertLogin(null, LoginItem("Bank", "ann", "x", "bank.example", ""))
    }
    private val platform = TestPlatform(DesktopPlatform(DataDir(dir)))
    private var dismissed = false

    // The texts the tests look for, resolved in the composition as the screen resolves them.
    private val texts = mutableMapOf<StringResource, String>()
    private var toGitHub = ""
    private var unsupported = ""

    private fun text(res: StringResource) = texts.getValue(res)

    /** A QR code of [text] as an image, white around it. */
    private fun qr(text: String): BufferedImage {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        return image
    }

    private fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    private fun argb(image: BufferedImage) =
        ArgbImage(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))

    // A protobuf length-delimited field and a varint field (values below 128 here).
    private fun field(number: Int, bytes: ByteArray) = byteArrayOf((number shl 3 or 2).toByte(), bytes.size.toByte()) + bytes
    private fun varint(number: Int, value: Int) = byteArrayOf((number shl 3).toByte(), value.toByte())

    /** One account of an export: type 2 is TOTP, 1 is HOTP. */
    private fun account(secret: String, name: String, issuer: String, type: Int = 2) =
        field(1, field(1, secret.encodeToByteArray()) + field(2, name.encodeToByteArray()) +
            field(3, issuer.encodeToByteArray()) + varint(4, 1) + varint(5, 1) + varint(6, type))

    private fun export(vararg accounts: ByteArray): String {
        val payload = accounts.reduce(ByteArray::plus) + varint(2, 1) + varint(3, 1) + varint(4, 0)
        return "otpauth-migration://offline?data=" + uriEncode(Base64.getEncoder().encodeToString(payload))
    }

    private fun logins() = repo.vault.value.logins

    /** The login named [name] holds the code of [secret] (raw bytes, as an export carries them). */
    private fun assertCode(name: String, secret: String) {
        val stored = TotpKey.parse(logins().single { it.name == name }.totp)!!
        assertTrue(stored.sameSecretAs(TotpKey.parse(TotpKey.base32Encode(secret.encodeToByteArray()))!!), name)
    }

    private fun ComposeUiTest.form() = setContent {
        with(Res.string) {
            for (res in listOf(
                action_ok, action_save, totp_delete_image_title, totp_import_to_new, totp_import_unsupported,
                totp_key_invalid, totp_no_qr, totp_paste_qr, totp_qr_from_image, totp_qr_not_key, totp_scan_qr,
            )) texts[res] = stringResource(res)
            toGitHub = stringResource(totp_import_to_login, "GitHub · ann")
        }
        CompositionLocalProvider(LocalPlatform provides platform, LocalVaultRepository provides repo) {
            TotpForm(onBack = {}, onDismiss = { dismissed = true })
        }
    }

    private fun ComposeUiTest.click(res: StringResource) = onNodeWithText(text(res)).performClick()

    @Test
    fun singleKeyFromImageFileGoesToTheMatchingLogin() = runComposeUiTest {
        platform.picked = png(qr("otpauth://totp/GitHub:ann?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=GitHub"))
        form()
        click(Res.string.totp_qr_from_image)
        waitUntilAtLeastOneExists(hasText(text(Res.string.totp_delete_image_title)), 5_000)
        onNodeWithText(toGitHub).assertExists()
        click(Res.string.action_ok)
        click(Res.string.action_save)
        waitForIdle()
        assertTrue(dismissed)
        assertCode("GitHub", "12345678901234567890")
        assertEquals("", logins().single { it.name == "Bank" }.totp)
    }

    @Test
    fun pastedExportPlacesEachKey() = runComposeUiTest {
        platform.clipboard = argb(qr(export(
            account("github-secret-01", "ann", "GitHub"),
            account("acme-secret-0002", "bob", "Acme"),
            account("hotp-secret-0003", "carol", "Counter", type = 1),
        )))
        form()
        click(Res.string.totp_paste_qr)
        waitUntilAtLeastOneExists(hasText(text(Res.string.totp_import_unsupported)), 5_000)
        assertTrue(platform.clipboardCleared)
        click(Res.string.action_ok)
        click(Res.string.action_save)
        waitForIdle()
        assertTrue(dismissed)
        assertCode("GitHub", "github-secret-01")
        assertCode("Acme", "acme-secret-0002")
        assertEquals("bob", logins().single { it.name == "Acme" }.username)
        assertEquals(listOf("GitHub", "Bank", "Acme"), logins().map { it.name })
    }

    @Test
    fun cameraKeyBecomesANewLogin() = runComposeUiTest {
        val frames = File(dir, "frames").apply { mkdirs() }
        ImageIO.write(qr("otpauth://totp/Mail:ann?secret=MFRGGZDFMZTWQ2LKNNWG23TPOBYXE43U"), "png", File(frames, "1.png"))
        platform.scanner = FolderCameraScanner(frames)
        form()
        click(Res.string.totp_scan_qr)
        waitUntilAtLeastOneExists(hasText(text(Res.string.totp_import_to_new)), 5_000)
        click(Res.string.action_save)
        waitForIdle()
        assertCode("Mail", "abcdefghijklmnopqrst")
        assertEquals("ann", logins().single { it.name == "Mail" }.username)
    }

    @Test
    fun errorsShowTheirMessages() = runComposeUiTest {
        form()
        // An image without a QR code, then a QR code that holds no key, then an empty clipboard.
        platform.picked = png(BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB))
        click(Res.string.totp_qr_from_image)
        waitUntil(timeoutMillis = 5_000) { platform.messages.isNotEmpty() }
        platform.clipboard = argb(qr("https://example.org"))
        click(Res.string.totp_paste_qr)
        waitUntil(timeoutMillis = 5_000) { platform.messages.size == 2 }
        platform.clipboard = null
        click(Res.string.totp_paste_qr)
        waitUntil(timeoutMillis = 5_000) { platform.messages.size == 3 }
        assertEquals(
            listOf(text(Res.string.totp_no_qr), text(Res.string.totp_qr_not_key), text(Res.string.totp_no_qr)),
            platform.messages,
        )
        assertTrue(!platform.clipboardCleared)
        onNode(hasSetTextAction()).performTextInput("not a key!")
        onNodeWithText(text(Res.string.totp_key_invalid)).assertExists()
        onNodeWithText(text(Res.string.action_save)).assertIsNotEnabled()
    }

    @Test
    fun editorAloneTakesOneAccountOfAnExport() = runComposeUiTest {
        var value = ""
        setContent {
            unsupported = stringResource(Res.string.totp_import_unsupported)
            CompositionLocalProvider(LocalPlatform provides platform) {
                TotpKeyEditor(value = value, onValueChange = { value = it }, onKeyRead = {})
            }
        }
        // Without an export handler, an export of only unsupported codes is refused with a message,
        // and one of several accounts is picked.
        onNode(hasSetTextAction()).performTextInput(export(account("hotp-secret-0003", "carol", "Counter", type = 1)))
        assertEquals(listOf(unsupported), platform.messages)
        onNode(hasSetTextAction()).performTextInput(export(
            account("github-secret-01", "ann", "GitHub"),
            account("acme-secret-0002", "bob", "Acme"),
        ))
        onNodeWithText("Acme · bob").performClick()
        waitForIdle()
        assertEquals("Acme", TotpKey.parse(value)!!.issuer)
    }

    /** The desktop platform, with a file picker, clipboard and camera that hand over what the test sets. */
    private class TestPlatform(desktop: DesktopPlatform) : Platform by desktop {
        var picked: ByteArray? = null
        var clipboard: ArgbImage? = null
        var scanner: QrScanner? = null
        var clipboardCleared = false
        val messages = mutableListOf<String>()

        override val qrScanner: QrScanner? get() = scanner
        override val canPasteImage = true
        override fun clipboardImage() = clipboard
        override fun clearClipboard() { clipboardCleared = true }
        override fun showMessage(text: String, isLong: Boolean) { messages += text }
        @Composable override fun rememberOpenFile(onPicked: (PickedFile?) -> Unit): (Array<String>) -> Unit =
            { _ -> onPicked(picked?.let { bytes -> object : PickedFile {
                override fun write(bytes: ByteArray) {}
                override fun readBytes() = bytes
            } }) }
    }
}
