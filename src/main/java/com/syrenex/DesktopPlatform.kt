/*
 * The desktop Platform over AWT and the JDK: messages and in-window reminders as snackbars, links
 * and mail through java.awt.Desktop, the AWT clipboard with a timed clear, FileDialog pickers,
 * ImageIO decoding, the app language stored in the data folder and applied as the JVM's default
 * locale, and Esc as back. Settings, quick unlock and the reminder schedule keep their files in
 * the same data folder. A reminder shows in the system tray where there is one; choosing it (or
 * its in-window message) asks for the note to open and brings the window to the front.
 */
package com.syrenex

import androidx.compose.foundation.clickable
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import com.syrenex.res.Res
import com.syrenex.res.action_open
import com.syrenex.res.app_name
import com.syrenex.res.note_untitled
import com.syrenex.sync.SyncPlatform
import com.syrenex.sys.DataDir
import com.syrenex.sys.localeOf
import com.syrenex.totp.ArgbImage
import java.awt.Color
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.getString

class DesktopPlatform(private val dataDir: DataDir) : Platform {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Messages shown in the window by [MessageHost]. */
    val messages = SnackbarHostState()

    /** The app's window: owner of the pickers, brought to the front when a reminder is chosen. */
    var window: Frame? = null

    override val versionName: String =
        System.getProperty("adytum.version") ?: javaClass.`package`?.implementationVersion ?: ""
    // "1.2.3" → 10203.
    override val versionCode: Long =
        (versionName.split('.') + listOf("0", "0", "0")).take(3).fold(0L) { code, part -> code * 100 + (part.toIntOrNull() ?: 0) }
    override val demoData: ((VaultRepository) -> Unit)? = null
    /** The desktop's sync, set by main when a Bluetooth helper program is set. */
    override var sync: SyncPlatform? = null
    override val settings: AppSettings = DesktopSettings(dataDir.file("settings.json"))
    override val quickUnlock: QuickUnlock = DesktopQuickUnlock(
        dataDir.file("pin.key"),
        dataDir.file("biometric.key"),
        BiometricStandIn(dataDir.file("biometric-device.key")) { window },
    )
    override val reminders: Reminders = DesktopReminders(::notifyReminder)

    override val device: Device = System.getProperty("os.name").orEmpty().let {
        when {
            it.startsWith("Mac") -> Device.Mac
            it.startsWith("Windows") -> Device.Windows
            else -> Device.Linux
        }
    }
    // A JVM window can't keep itself out of screenshots.
    override val hasScreenshotSetting: Boolean get() = false
    override val systemBlocksNetwork: Boolean get() = false

    override fun imagePixels(bytes: ByteArray, maxSide: Int): ArgbImage? =
        runCatching { ImageIO.read(ByteArrayInputStream(bytes))?.let { argb(it, maxSide) } }.getOrNull()

    override val qrScanner: QrScanner? = FolderCameraScanner.fromSetting()

    override val canPasteImage: Boolean get() = !GraphicsEnvironment.isHeadless()

    override fun clipboardImage(): ArgbImage? = runCatching {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        if (!clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) null
        else argb(clipboard.getData(DataFlavor.imageFlavor) as Image, 2048)
    }.getOrNull()

    // The image scaled down to at most maxSide, as ARGB ints.
    private fun argb(image: Image, maxSide: Int): ArgbImage? {
        val w = image.getWidth(null)
        val h = image.getHeight(null)
        if (w <= 0 || h <= 0) return null
        val scale = minOf(1.0, maxSide.toDouble() / maxOf(w, h))
        val sw = maxOf(1, (w * scale).toInt())
        val sh = maxOf(1, (h * scale).toInt())
        val out = BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB)
        out.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(image, 0, 0, sw, sh, null)
            dispose()
        }
        return ArgbImage(sw, sh, out.getRGB(0, 0, sw, sh, null, 0, sw))
    }

    override fun showMessage(text: String, isLong: Boolean) {
        scope.launch(Dispatchers.Main) {
            messages.showSnackbar(text, duration = if (isLong) SnackbarDuration.Long else SnackbarDuration.Short)
        }
    }

    /** Shows [messages] at the bottom of the window; clicking one chooses it. */
    @Composable
    fun MessageHost(modifier: Modifier) {
        SnackbarHost(messages, modifier) { data -> Snackbar(data, Modifier.clickable { data.performAction() }) }
    }

    private fun desktop(action: Desktop.Action): Desktop? =
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) Desktop.getDesktop() else null

    override fun openUri(url: String): Boolean = runCatching {
        val uri = URI(url)
        if (uri.scheme.equals("mailto", ignoreCase = true)) desktop(Desktop.Action.MAIL)?.mail(uri) ?: return false
        else desktop(Desktop.Action.BROWSE)?.browse(uri) ?: return false
        true
    }.getOrDefault(false)

    override fun openWebLink(url: String): Boolean = runCatching {
        desktop(Desktop.Action.BROWSE)?.browse(URI(url)) ?: return false
        true
    }.getOrDefault(false)

    override fun composeEmail(address: String, subject: String?): Boolean = runCatching {
        val query = subject?.let { "?subject=${uriEncode(it)}" }.orEmpty()
        desktop(Desktop.Action.MAIL)?.mail(URI("mailto:$address$query")) ?: return false
        true
    }.getOrDefault(false)

    private var clipboardClear: Job? = null

    override fun copyToClipboard(label: String, value: String, sensitive: Boolean, autoClearSeconds: Int): Boolean = try {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        clipboard.setContents(StringSelection(value), null)
        clipboardClear?.cancel()
        if (autoClearSeconds > 0) clipboardClear = scope.launch {
            delay(autoClearSeconds * 1000L)
            // Only our own value is cleared; something copied since stays.
            val now = runCatching { clipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
            if (now == value) clearClipboard()
        }
        true
    } catch (_: Exception) {
        false
    }

    override fun showsSystemCopyConfirmation(): Boolean = false

    override fun clearClipboard() {
        runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(""), null) }
    }

    // The app language: a tag in a file of the data folder, applied as the JVM default locale
    // (which the string resources load in) and held in state so LocalAppLocale follows it.
    private val languageFile = dataDir.file("language")
    private val systemDefault: Locale = Locale.getDefault()
    private var language by mutableStateOf(
        runCatching { languageFile.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let(::localeOf)
    )

    init {
        language?.let(Locale::setDefault)
    }

    override fun appLanguage(): Locale? = language

    /** The language the app shows: the chosen one, else the system's. */
    val appLocale: Locale get() = language ?: systemDefault

    override fun setAppLanguage(tag: String?) {
        if (tag == null) languageFile.delete()
        else languageFile.replaceAtomically(tag.encodeToByteArray())
        val locale = tag?.let(::localeOf)
        Locale.setDefault(locale ?: systemDefault)
        language = locale
    }

    private fun shortTimePattern(locale: Locale): String =
        (DateFormat.getTimeInstance(DateFormat.SHORT, locale) as? SimpleDateFormat)?.toPattern() ?: "HH:mm"

    override fun is24HourClock(): Boolean =
        shortTimePattern(appLocale).let { 'H' in it || 'k' in it }

    // JDK 17 has no skeleton lookup: the time skeletons take the locale's short time pattern when
    // it has the asked-for clock, and the date skeletons shorten the locale's full date pattern.
    override fun bestDateTimePattern(locale: Locale, skeleton: String): String = when (skeleton) {
        "Hm" -> shortTimePattern(locale).takeIf { 'H' in it || 'k' in it } ?: "HH:mm"
        "hma" -> shortTimePattern(locale).takeIf { 'h' in it || 'K' in it } ?: "h:mm a"
        "EEEdMMM", "EEEdMMMy" -> {
            val full = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.FULL, null, IsoChronology.INSTANCE, locale)
                .replace("EEEE", "EEE").replace("MMMM", "MMM").replace("LLLL", "LLL")
            if ('y' in skeleton) full
            else full.replace(Regex("[,.]?\\s*y+[.年]?"), "").trim().trimEnd(',')
        }
        else -> skeleton
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun BackHandler(enabled: Boolean, onBack: () -> Unit) {
        androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
    }

    @Composable
    override fun SystemBarsAppearance(darkIcons: Boolean) {}

    @Composable
    override fun NoPersonalizedLearning(content: @Composable () -> Unit) = content()

    @Composable
    override fun SecureCopy(value: String, content: @Composable () -> Unit) = content()

    @Composable
    override fun rememberSaveFile(suggestedName: String, onWrite: (PickedFile) -> Unit): (String) -> Unit {
        val write by rememberUpdatedState(onWrite)
        return remember {
            { name: String ->
                val dialog = FileDialog(window, null, FileDialog.SAVE)
                dialog.file = name.ifBlank { suggestedName }
                dialog.isVisible = true
                val chosen = dialog.file?.let { File(dialog.directory, it) }
                write(if (chosen != null) DesktopPickedFile(chosen) else CancelledPick)
            }
        }
    }

    @Composable
    override fun rememberOpenFile(onPicked: (PickedFile?) -> Unit): (Array<String>) -> Unit {
        val picked by rememberUpdatedState(onPicked)
        return remember {
            { mimeTypes: Array<String> ->
                val dialog = FileDialog(window, null, FileDialog.LOAD)
                val extensions = mimeTypes.map { EXTENSIONS[it] }
                if (extensions.isNotEmpty() && extensions.all { it != null }) {
                    val allowed = extensions.flatMap { it!! }
                    dialog.setFilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in allowed }
                }
                dialog.isVisible = true
                picked(dialog.file?.let { DesktopPickedFile(File(dialog.directory, it)) })
            }
        }
    }

    // Reminders: the system tray where there is one, else a message in the window.
    private var trayNoteId: String? = null
    private val tray: TrayIcon? by lazy {
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return@lazy null
        runCatching {
            val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB).apply {
                createGraphics().apply { color = Color(0x6B, 0x4F, 0x3A); fillOval(0, 0, 16, 16); dispose() }
            }
            TrayIcon(image).apply {
                isImageAutoSize = true
                addActionListener { trayNoteId?.let(::openNote) }
                SystemTray.getSystemTray().add(this)
            }
        }.getOrNull()
    }

    private suspend fun notifyReminder(note: NoteItem) {
        val title = getString(Res.string.app_name)
        val text = note.title.ifBlank { getString(Res.string.note_untitled) }
        val icon = tray
        if (icon != null) {
            trayNoteId = note.id
            icon.toolTip = title
            icon.displayMessage(title, text, TrayIcon.MessageType.INFO)
        } else withContext(Dispatchers.Main) {
            val result = messages.showSnackbar(
                text, getString(Res.string.action_open), withDismissAction = true, duration = SnackbarDuration.Indefinite,
            )
            if (result == SnackbarResult.ActionPerformed) openNote(note.id)
        }
    }

    // The note opens once the vault is unlocked (AdytumApp waits for that).
    private fun openNote(id: String) {
        PendingNoteOpen.request(id)
        SwingUtilities.invokeLater {
            window?.let {
                it.extendedState = it.extendedState and Frame.ICONIFIED.inv()
                it.toFront()
            }
        }
    }

    private companion object {
        val EXTENSIONS = mapOf(
            "image/*" to listOf("png", "jpg", "jpeg", "gif", "bmp", "webp"),
            "image/png" to listOf("png"),
            "image/jpeg" to listOf("jpg", "jpeg"),
            "text/csv" to listOf("csv"),
            "text/comma-separated-values" to listOf("csv"),
            "application/json" to listOf("json"),
            "text/plain" to listOf("txt"),
            "application/zip" to listOf("zip"),
        )
    }
}

/** A picked file on disk. */
private class DesktopPickedFile(private val file: File) : PickedFile {
    override fun write(bytes: ByteArray) = file.writeBytes(bytes)
    override fun readBytes(): ByteArray = file.readBytes()
}

/** What a cancelled save picker hands over: nothing can be written to it. */
private object CancelledPick : PickedFile {
    override fun write(bytes: ByteArray) = throw SaveCancelled()
    override fun readBytes(): ByteArray = throw SaveCancelled()
}
