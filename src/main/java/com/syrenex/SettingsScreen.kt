/*
 * The settings screen: one row for each setting this device offers (name, language, theme,
 * auto-lock, PIN and biometric quick unlock, screenshots, the password generator, reminders),
 * backup and restore, sync, change master password and About. Choices go to the platform's
 * settings store through the top-level suspend actions at the end of this file; only the PIN and
 * demo-data paths switch dispatchers for their heavier work before continuing.
 */
package com.syrenex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syrenex.res.Res
import com.syrenex.res.about_title
import com.syrenex.res.action_cancel
import com.syrenex.res.action_save
import com.syrenex.res.change_master_subtitle
import com.syrenex.res.change_master_title
import com.syrenex.res.label_name
import com.syrenex.res.label_pin
import com.syrenex.res.label_repeat_pin
import com.syrenex.res.settings_auto_lock
import com.syrenex.res.settings_biometric
import com.syrenex.res.settings_biometric_subtitle
import com.syrenex.res.settings_exact_alarms
import com.syrenex.res.settings_exact_alarms_off
import com.syrenex.res.settings_language
import com.syrenex.res.settings_none
import com.syrenex.res.settings_notifications
import com.syrenex.res.settings_notifications_off
import com.syrenex.res.settings_notifications_on
import com.syrenex.res.settings_pin
import com.syrenex.res.settings_pin_body
import com.syrenex.res.settings_pin_mismatch
import com.syrenex.res.settings_screenshots
import com.syrenex.res.settings_section_appearance
import com.syrenex.res.settings_section_general
import com.syrenex.res.settings_section_generator
import com.syrenex.res.settings_section_import
import com.syrenex.res.settings_section_more
import com.syrenex.res.settings_section_reminders
import com.syrenex.res.settings_section_security
import com.syrenex.res.settings_sync_computer
import com.syrenex.res.settings_sync_phone
import com.syrenex.res.settings_theme
import com.syrenex.res.settings_title
import com.syrenex.res.settings_user_name
import com.syrenex.res.theme_dark
import com.syrenex.res.theme_light
import com.syrenex.res.theme_system
import com.syrenex.sys.ioDispatcher
import com.syrenex.ui.theme.ThemeMode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** The pickers the screen opens, one at a time. */
private enum class SettingsPicker { NAME, LANGUAGE, THEME, AUTO_LOCK, PIN }

/**
 * The label resource for each theme mode, used by the theme row and the theme dialog; the when has
 * no else, so a new ThemeMode entry will not compile until it gets a label here.
 */
private fun ThemeMode.labelRes(): StringResource = when (this) {
    ThemeMode.SYSTEM -> Res.string.theme_system
    ThemeMode.LIGHT -> Res.string.theme_light
    ThemeMode.DARK -> Res.string.theme_dark
}

/** The entry whose tag names [locale]; System when no override is set or none matches. */
internal fun appLanguageOf(locale: Locale?): AppLanguage =
    AppLanguage.entries.firstOrNull { it.tag != null && it.tag == locale?.toLanguageTag() } ?: AppLanguage.System

/**
 * Each setting is collected as Compose state, so rows update whenever the store emits, and picker
 * holds at most one open dialog, drawn after the scaffold. Rows only call the navigation
 * callbacks, and onResetVault is passed on to BackupRestoreSection.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onChangeMaster: () -> Unit,
    onAbout: () -> Unit,
    onResetVault: () -> Unit,
    onSync: () -> Unit,
) {
    val platform = LocalPlatform.current
    val settings = platform.settings
    val quickUnlock = platform.quickUnlock
    val scope = rememberCoroutineScope()
    // remember(settings) keeps one flow per settings object, so collectAsState does not restart on
    // every recomposition; the empty string shows until the first value arrives.
    val userName by remember(settings) { settings.userName() }.collectAsState("")
    val theme by remember(settings) { settings.themeMode() }.collectAsState(ThemeMode.SYSTEM)
    // Null until loaded, so the auto-lock row shows no value and its dialog marks no option.
    val autoLock by remember(settings) { settings.autoLockTimeout() }.collectAsState(null)
    val pinEnabled by remember(settings) { settings.pinEnabled() }.collectAsState(false)
    val biometricEnabled by remember(settings) { settings.biometricEnabled() }.collectAsState(false)
    val screenshotsAllowed by remember(settings) { settings.screenshotsAllowed() }.collectAsState(false)
    // Null until loaded; the generator then falls back to a default PasswordOptions().
    val storedOptions by remember(settings) { settings.passwordOptions() }.collectAsState(null)
    // The slider reports every step; the screen shows the latest edit at once while it is saved.
    var editedOptions by remember { mutableStateOf<PasswordOptions?>(null) }
    // The language override is not observable, so the row keeps what it last set.
    var language by remember { mutableStateOf(appLanguageOf(platform.appLanguage())) }
    // Null means no dialog is open.
    var picker by remember { mutableStateOf<SettingsPicker?>(null) }
    // Rebuilt from string resources on each composition, so the biometric prompt uses the current
    // locale's text.
    val biometricTexts = BiometricTexts(
        title = stringResource(Res.string.settings_biometric),
        subtitle = stringResource(Res.string.settings_biometric_subtitle),
        negativeButton = stringResource(Res.string.action_cancel),
    )

    // verticalScroll comes before padding(inner), so the inset padding sits inside the scrolled
    // content and scrolls with it.
    CollapsingTitleScaffold(stringResource(Res.string.settings_title), onBack) { inner ->
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(inner)) {
            SettingsSection(stringResource(Res.string.settings_section_general)) {
                // A blank name shows the settings_none text instead of an empty value.
                NavRow(
                    Icons.Default.Person,
                    stringResource(Res.string.settings_user_name),
                    userName.ifBlank { stringResource(Res.string.settings_none) },
                ) { picker = SettingsPicker.NAME }
                RowDivider()
                // Shows the local language state, read from the platform once and then updated
                // only by the dialog below.
                NavRow(Icons.Default.Translate, stringResource(Res.string.settings_language), stringResource(language.labelRes)) {
                    picker = SettingsPicker.LANGUAGE
                }
            }
            SettingsSection(stringResource(Res.string.settings_section_appearance)) {
                NavRow(Icons.Default.Palette, stringResource(Res.string.settings_theme), stringResource(theme.labelRes())) {
                    picker = SettingsPicker.THEME
                }
            }
            SettingsSection(stringResource(Res.string.settings_section_security)) {
                NavRow(Icons.Default.Timer, stringResource(Res.string.settings_auto_lock), autoLock?.let { stringResource(it.labelRes) }) {
                    picker = SettingsPicker.AUTO_LOCK
                }
                // The PIN and biometric rows appear only where quick unlock is supported, and
                // biometricAvailable() is called again on each composition.
                if (quickUnlock.supported) {
                    RowDivider()
                    // Turning the switch on only opens the PIN dialog, and the setting becomes
                    // true once enableQuickUnlockPin finishes; turning it off clears the stored
                    // PIN first, then the setting.
                    SwitchRow(Icons.Default.Pin, stringResource(Res.string.settings_pin), pinEnabled) { on ->
                        if (on) picker = SettingsPicker.PIN
                        else scope.launch { quickUnlock.clearPin(); disablePin(platform) }
                    }
                    if (quickUnlock.biometricSupported && quickUnlock.biometricAvailable()) {
                        RowDivider()
                        SwitchRow(Icons.Default.Fingerprint, stringResource(Res.string.settings_biometric), biometricEnabled) { on ->
                            if (on) {
                                // Without an unlocked session key the tap does nothing and the
                                // switch stays off, since biometricEnabled is unchanged. The
                                // prompt gets a copy of the key, as the PIN dialog does.
                                val key = VaultSession.keyBytesOrNull()?.copyOf() ?: return@SwitchRow
                                // The setting is written only in onSuccess; a failure leaves it
                                // off and reports nothing.
                                quickUnlock.promptBiometricEnable(
                                    biometricTexts, key,
                                    onSuccess = { scope.launch { enableBiometric(platform) } },
                                    onFailure = {},
                                )
                            } else {
                                // The biometric stash is cleared before the setting is turned off.
                                scope.launch { quickUnlock.clearBiometric(); disableBiometric(platform) }
                            }
                        }
                    }
                }
                // Shown only on platforms that offer a screenshot setting.
                if (platform.hasScreenshotSetting) {
                    RowDivider()
                    // The switch reports the new value, which is saved as is; the row redraws once
                    // the store emits it.
                    SwitchRow(Icons.Default.Screenshot, stringResource(Res.string.settings_screenshots), screenshotsAllowed) { on ->
                        scope.launch { setScreenshotsAllowed(platform, on) }
                    }
                }
                RowDivider()
                NavRow(
                    Icons.Default.Key,
                    stringResource(Res.string.change_master_title),
                    stringResource(Res.string.change_master_subtitle),
                    onClick = onChangeMaster,
                )
            }
            SettingsSection(stringResource(Res.string.settings_section_generator)) {
                // Shows the latest local edit, else the stored options, else the defaults.
                // editedOptions is never reset here, so after the first edit the control shows
                // local edits even if the store later changes. Each change launches its own save.
                PasswordGeneratorControls(
                    options = editedOptions ?: storedOptions ?: PasswordOptions(),
                    onOptionsChange = { changed ->
                        editedOptions = changed
                        scope.launch { savePasswordOptions(platform, changed) }
                    },
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // Shown only where reminders are supported.
            if (platform.reminders.supported) ReminderSection(platform.reminders)
            // The reset action is reached from the backup section through onResetVault.
            BackupRestoreSection(onResetVault)
            SettingsSection(stringResource(Res.string.settings_section_import)) {
                DataImportRow()
                RowDivider()
                CsvExportRow()
            }
            SettingsSection(stringResource(Res.string.settings_section_more)) {
                // The sync row and its divider appear only when the platform has sync, and the
                // label depends on whether this device is a computer.
                if (platform.sync != null) {
                    NavRow(
                        Icons.Default.Sync,
                        stringResource(if (platform.device.computer) Res.string.settings_sync_computer else Res.string.settings_sync_phone),
                        onClick = onSync,
                    )
                    RowDivider()
                }
                NavRow(Icons.Default.Info, stringResource(Res.string.about_title), onClick = onAbout)
            }
            // 24dp of space, then a spacer sized by the navigation bar inset so the last row
            // clears the system bar.
            Spacer(Modifier.height(24.dp))
            Spacer(Modifier.navigationBarsPadding())
        }
    }

    // The dialogs sit outside the scaffold, and each clears picker before acting, so the dialog
    // leaves on the next composition even while its save is still running.
    when (picker) {
        // The name is trimmed before saving, and dismissing keeps the old one.
        SettingsPicker.NAME -> NameDialog(
            initial = userName,
            onSave = { name -> picker = null; scope.launch { saveUserName(platform, name.trim()) } },
            onDismiss = { picker = null },
        )
        // setAppLanguage runs directly on the click, outside any coroutine, and language is
        // updated alongside it.
        SettingsPicker.LANGUAGE -> OptionDialog(
            stringResource(Res.string.settings_language), AppLanguage.entries, language, { stringResource(it.labelRes) },
            onSelect = { picked -> picker = null; language = picked; platform.setAppLanguage(picked.tag) },
            onDismiss = { picker = null },
        )
        // The save runs as the coroutine block that ThemeModeUpdate builds from the platform and
        // the choice.
        SettingsPicker.THEME -> OptionDialog(
            stringResource(Res.string.settings_theme), ThemeMode.entries, theme, { stringResource(it.labelRes()) },
            onSelect = { picked -> picker = null; scope.launch(block = ThemeModeUpdate(platform, picked)) },
            onDismiss = { picker = null },
        )
        // Auto-lock follows the same pattern, and while autoLock is still null no option is
        // marked.
        SettingsPicker.AUTO_LOCK -> OptionDialog(
            stringResource(Res.string.settings_auto_lock), AutoLockTimeout.entries, autoLock, { stringResource(it.labelRes) },
            onSelect = { picked -> picker = null; scope.launch(block = AutoLockTimeoutUpdate(platform, picked)) },
            onDismiss = { picker = null },
        )
        // With no session key the PIN is dropped without a message; runCatching swallows any
        // failure, so the switch simply stays off.
        SettingsPicker.PIN -> PinDialog(
            onSave = { pin ->
                picker = null
                // The PIN wraps a copy of the session's key, so locking later can't wipe it.
                val key = VaultSession.keyBytesOrNull()?.copyOf()
                if (key != null) scope.launch { runCatching { enableQuickUnlockPin(platform, pin, key) } }
            },
            onDismiss = { picker = null },
        )
        null -> {}
    }
}

/** A row with a switch; a click anywhere on the row flips it. */
@Composable
private fun SwitchRow(icon: ImageVector, title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Both the row click and the Switch call onCheckedChange: the row passes !checked, and the
    // Switch passes its own new value, which is the same.
    Row(
        Modifier.fillMaxWidth().handCursor().clickable { onCheckedChange(!checked) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the title beside the icon names the row.
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        // weight(1f) fills the remaining width, so the switch sits at the end.
        Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A list of choices with the current one marked; picking one closes it through [onSelect]. */
@Composable
private fun <T : Any> OptionDialog(
    title: String,
    options: List<T>,
    selected: T?,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    // select takes Any so it can go to OptionSelectAction and SecondaryOptionSelectAction; it
    // casts back to T, and only elements of options are handed over with it here.
    @Suppress("UNCHECKED_CAST")
    val select: (Any) -> Unit = { onSelect(it as T) }
    // No confirm button: tapping an option makes the choice, and Cancel only dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { PressScaleTextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each row is clickable and so is its radio button, so either one selects the
                // option.
                options.forEach { option ->
                    Row(
                        Modifier.fillMaxWidth().handCursor().clickable(onClick = OptionSelectAction(select, option)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // An option is marked by equality with selected, and a null selected marks
                        // nothing.
                        RadioButton(selected = option == selected, onClick = SecondaryOptionSelectAction(select, option))
                        Text(label(option), style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
    )
}

/**
 * Edits a local copy of initial, captured when the dialog first composes; Save hands it over
 * untrimmed, so trimming is the caller's job.
 */
@Composable
private fun NameDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { PressScaleTextButton(onClick = { onSave(name) }) { Text(stringResource(Res.string.action_save)) } },
        dismissButton = { PressScaleTextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        title = { Text(stringResource(Res.string.settings_user_name)) },
        text = { SlimOutlinedField(name, { name = it }, stringResource(Res.string.label_name)) },
    )
}

/** Asks for a new PIN twice; digits only, 4 to 8 of them. */
@Composable
private fun PinDialog(onSave: (String) -> Unit, onDismiss: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    // A mismatch waits until repeat is at least as long as pin: with pin 1234, repeat 12 is no
    // mismatch yet, while 1235 or 12345 is.
    val mismatch = repeat.length >= pin.length && repeat != pin
    // Save is enabled only when pin has at least four digits and repeat equals it; eight digits is
    // the cap set by the input filters.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PressScaleTextButton(onClick = { onSave(pin) }, enabled = pin.length >= 4 && repeat == pin) {
                Text(stringResource(Res.string.action_save))
            }
        },
        dismissButton = { PressScaleTextButton(onClick = onDismiss) { Text(stringResource(Res.string.action_cancel)) } },
        title = { Text(stringResource(Res.string.settings_pin)) },
        text = {
            Column {
                Text(stringResource(Res.string.settings_pin_body), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                // Non-digits are dropped and the rest is cut to eight, so pasting 12a34567890
                // leaves 12345678.
                SlimOutlinedField(
                    pin, { pin = it.filter(Char::isDigit).take(8) }, stringResource(Res.string.label_pin),
                    keyboardType = KeyboardType.NumberPassword, visualTransformation = PasswordVisualTransformation(),
                )
                Spacer(Modifier.height(8.dp))
                // The error state and the message below show only once repeat is non-empty and
                // mismatched.
                SlimOutlinedField(
                    repeat, { repeat = it.filter(Char::isDigit).take(8) }, stringResource(Res.string.label_repeat_pin),
                    keyboardType = KeyboardType.NumberPassword, visualTransformation = PasswordVisualTransformation(),
                    isError = repeat.isNotEmpty() && mismatch,
                )
                if (repeat.isNotEmpty() && mismatch) {
                    Text(
                        stringResource(Res.string.settings_pin_mismatch),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Notification permission and exact alarms, re-checked whenever the window is resumed, since the
 * user may have changed them in the system settings meanwhile.
 */
@Composable
private fun ReminderSection(reminders: Reminders) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both values are read once when the section first composes, then refreshed on each resume.
    var allowed by remember { mutableStateOf(reminders.notificationsAllowed()) }
    var exact by remember { mutableStateOf(reminders.canScheduleExact()) }
    // Keyed on the lifecycle owner, so a new owner gets a new observer; ReminderSectionDisposable
    // is the result Compose uses when the effect leaves.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                allowed = reminders.notificationsAllowed()
                exact = reminders.canScheduleExact()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ReminderSectionDisposable(lifecycleOwner, observer)
    }
    // The permission result updates allowed directly, without waiting for a resume.
    val requestPermission = reminders.rememberNotificationPermissionRequest { allowed = it }
    SettingsSection(stringResource(Res.string.settings_section_reminders)) {
        NavRow(
            Icons.Default.Notifications,
            stringResource(Res.string.settings_notifications),
            stringResource(if (allowed) Res.string.settings_notifications_on else Res.string.settings_notifications_off),
        ) {
            // Asks in the app when the permission is needed and may still be requested; otherwise
            // it opens the system notification settings.
            if (reminders.needsNotificationPermission() && reminders.canAskForNotifications()) requestPermission()
            else reminders.openNotificationSettings()
        }
        // The exact-alarm row shows only while exact alarms are unavailable, and it disappears
        // after a resume finds them granted.
        if (!exact) {
            RowDivider()
            NavRow(Icons.Default.Alarm, stringResource(Res.string.settings_exact_alarms), stringResource(Res.string.settings_exact_alarms_off)) {
                reminders.openExactAlarmSettings()
            }
        }
    }
}

/** Enables quick unlock with [newPin] off the main thread, then records the PIN as enabled with its length. */
suspend fun enableQuickUnlockPin(
    platform: Platform,
    newPin: String,
    masterKey: ByteArray,
) {
    // enablePin runs on Dispatchers.Default, keeping its work off the calling thread, and it
    // receives a fresh char array made from newPin.
    withContext(Dispatchers.Default) {
        platform.quickUnlock.enablePin(newPin.toCharArray(), masterKey)
    }
    // Runs only after enablePin returns. If it throws, this line is skipped and the stored PIN
    // setting stays unchanged.
    platform.settings.setPinEnabled(true, newPin.length)
}

suspend fun saveUserName(platform: Platform, newName: String) {
    // Stores the name as given; SettingsScreen trims it before calling.
    platform.settings.setUserName(newName)
}

suspend fun enableBiometric(platform: Platform) {
    // Only records the flag; SettingsScreen calls this from the biometric prompt's onSuccess.
    platform.settings.setBiometricEnabled(true)
}

suspend fun disableBiometric(platform: Platform) {
    // Only records the flag; the caller clears the biometric stash first.
    platform.settings.setBiometricEnabled(false)
}

/** Turns the quick-unlock PIN setting off. */
suspend fun disablePin(platform: Platform) {
    // Called after clearPin in SettingsScreen, and no PIN length is passed here.
    platform.settings.setPinEnabled(false)
}

suspend fun setScreenshotsAllowed(platform: Platform, allowed: Boolean) {
    // Writes the switch's new value straight through.
    platform.settings.setScreenshotsAllowed(allowed)
}

/**
 * demoData runs on ioDispatcher with the given repository, and the caller supplies what it
 * inserts.
 */
suspend fun loadDemoData(platform: Platform, repository: VaultRepository, demoData: (VaultRepository) -> Unit) {
    // The confirmation message appears only after demoData returns. If demoData throws, no message
    // is shown.
    withContext(ioDispatcher) { demoData(repository) }
    // The message is a fixed English string, not a string resource.
    platform.showMessage("Demo data loaded")
}
