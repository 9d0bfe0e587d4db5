package com.syrenex

import androidx.compose.runtime.Composable

import com.syrenex.sync.SyncPlatform
import com.syrenex.totp.ArgbImage

import java.util.Locale

/**
 * Everything about the running OS that shared code needs to ask for and that can not be expressed
 * in shared Kotlin or Compose. The OS-specific build supplies the implementation and publishes it
 * through [LocalPlatform].
 */
interface Platform {
    /** User-facing version name. */
    val versionName: String
    /** Numeric version code. */
    val versionCode: Long
    /** Optional demo vault seeder; null if unused. */
    val demoData: ((VaultRepository) -> Unit)?
    /** This device's settings. */
    val settings: AppSettings
    /** Quick unlock support. */
    val quickUnlock: QuickUnlock
    /** Scheduled reminders. */
    val reminders: Reminders
    /** Which class of device the app is running on. */
    val device: Device get() = Device.Phone
    /** Whether the screenshot-protection setting is offered. */
    val hasScreenshotSetting: Boolean get() = true
    /** Whether the system blocks the app's network access. */
    val systemBlocksNetwork: Boolean get() = true
    /** The transport behind "Sync with another device", or null where unavailable. */
    val sync: SyncPlatform? get() = null
    /** Whether SyreNex is the system's autofill provider, and a way to change it; null where
     *  the platform has no autofill service. */
    val autofill: AutofillSetting? get() = null
    /** The user-facing label of an installed app by [packageName], or null where there is none. */
    fun appLabel(packageName: String): String? = null
    /**
     * The platform's camera QR scanner, or null on targets with no scanner wired in.
     */
    val qrScanner: QrScanner? get() = null

    /**
     * Decodes an image file to ARGB pixels, scaled down to at most [maxSide], or null where the
     * platform does not decode images here or decoding failed.
     */
    fun imagePixels(bytes: ByteArray, maxSide: Int = 2048): ArgbImage? = null

    /** Whether the system clipboard can surface an image. */
    val canPasteImage: Boolean get() = false

    /** The clipboard's image as ARGB pixels, or null where there is no image (or no image
     *  clipboard support). */
    fun clipboardImage(): ArgbImage? = null

    /** Surfaces [text] to the user. */
    fun showMessage(text: String, isLong: Boolean = false)
    /** Opens an exact system URI and returns false if no app can handle it. */
    fun openUri(url: String): Boolean

    /** Opens a web link in the browser. */
    fun openWebLink(url: String): Boolean

    /** Opens the default mail client addressed to [address]; false if none can be opened. */
    fun composeEmail(address: String, subject: String? = null): Boolean

    /**
     * Copies [value] to the system clipboard under [label], marked secret where [sensitive].
     * [autoClearSeconds] > 0 asks for the value to be cleared after that many seconds.
     * Returns whether the copy went through.
     */
    fun copyToClipboard(label: String, value: String, sensitive: Boolean = true, autoClearSeconds: Int = 60): Boolean

    /**
     * Whether the OS shows its own confirmation for a copy, so the in-app copy message can be
     * left out.
     */
    fun showsSystemCopyConfirmation(): Boolean

    /** The per-app language override; null = system default. */
    fun appLanguage(): Locale?
    /** Sets (or, for null, clears back to the system default) the per-app language override. */
    fun setAppLanguage(tag: String?)

    /** Whether the device's clock is set to 24-hour display. */
    fun is24HourClock(): Boolean

    /** A date/time [skeleton] resolved to the best pattern for [locale]. */
    fun bestDateTimePattern(locale: Locale, skeleton: String): String

    /** Handles the system back gesture / button. */
    @Composable fun BackHandler(enabled: Boolean, onBack: () -> Unit)
    /** Styles the system bar icons. */
    @Composable fun SystemBarsAppearance(darkIcons: Boolean)

    /** Declares that this screen's text fields must not feed the keyboard's learning. */
    @Composable fun NoPersonalizedLearning(content: @Composable () -> Unit)

    /**
     * Declares that the content copying [value] holds a secret.
     */
    @Composable fun SecureCopy(value: String, content: @Composable () -> Unit)

    /**
     * Erases the app's clipboard where the platform supports it; inert by default.
     */
    fun clearClipboard() {}

    /**
     * The save half of this platform's file-picker contract: the chosen file arrives as a
     * [PickedFile] to write.
     */
    @Composable fun rememberSaveFile(suggestedName: String, onWrite: (PickedFile) -> Unit): (String) -> Unit
    /**
     * The open half: shows the system picker filtered to the given MIME types and hands back the
     * pick as a [PickedFile] to read.
     */
    @Composable fun rememberOpenFile(onPicked: (PickedFile?) -> Unit): (Array<String>) -> Unit
}
