/*
 * The lock screen: the wordmark above one of three ways in. The master password field refuses a
 * wrong password with its message. The PIN pad (typed or clicked) tries the PIN once all its
 * digits are in; five wrong PINs switch to the master password. The biometric way asks the
 * platform's prompt at once and again from its button. The screen opens on biometrics where they
 * are turned on, else on the PIN where one is set, else on the master password.
 */
package com.syrenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syrenex.res.Res
import com.syrenex.res.app_name
import com.syrenex.res.biometric_unlock_hint
import com.syrenex.res.biometric_use_master
import com.syrenex.res.lock_pin_too_many
import com.syrenex.res.lock_wrong_password
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Opens the vault with [masterKey] off the main thread; on success the PIN pad closes and
 * [onUnlocked] runs, otherwise [wrongPassword] shows (the key no longer opens this vault).
 */
internal fun loadWithKey(
    scope: CoroutineScope,
    onUnlocked: () -> Unit,
    wrongPassword: String,
    repository: VaultRepository,
    sheetShowing: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    masterKey: ByteArray,
) {
    // The launch runs on the scope the caller passes, here the screen's rememberCoroutineScope, so
    // leaving the lock screen cancels an unlock still in progress. The key check runs on
    // Dispatchers.Default, and only its Boolean comes back to the launching context, where the
    // state writes below happen.
    scope.launch {
        val ok = withContext(Dispatchers.Default) { loadWithKeyOk(repository, masterKey) }
        if (ok) {
            // Closing the sheet first makes the PIN pad branch at 173 false for any recomposition
            // that happens before onUnlocked moves away.
            sheetShowing.value = false
            onUnlocked()
        } else {
            // Only the message changes; the way stays the same. Under PIN or biometrics the text
            // at 220 shows it, and under the master way MasterPasswordForm shows it as the field's
            // supporting text.
            statusMessage.value = wrongPassword
        }
    }
}

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun AdytumLockScreen(
    onUnlocked: () -> Unit,
    sharedScope: SharedTransitionScope,
    animatedScope: AnimatedContentScope,
) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    val wrongPassword = stringResource(Res.string.lock_wrong_password)
    val tooManyAttempts = stringResource(Res.string.lock_pin_too_many)
    val bioTexts = BiometricTexts(
        title = stringResource(Res.string.app_name),
        subtitle = stringResource(Res.string.biometric_unlock_hint),
        negativeButton = stringResource(Res.string.biometric_use_master),
    )

    // Master is only a starting value until the effect reads the settings; the ready flag keeps
    // any way from rendering before then, so the master form never flashes first.
    val method = remember { mutableStateOf(UnlockMethod.Master) }
    val sheetShowing = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val pinAttempts = remember { mutableIntStateOf(0) }
    // This is a counter rather than a flag. PinPad keys its effect on the value, so each new
    // number (1, 2, 3…) clears and shakes once, and the starting 0 does nothing.
    val pinErrorSignal = remember { mutableIntStateOf(0) }
    var ready by remember { mutableStateOf(false) }
    var pinUsable by remember { mutableStateOf(false) }
    var bioUsable by remember { mutableStateOf(false) }
    // The 4 holds only until the stored length is read at 150; it sets both the slot count and the
    // point where a PIN counts as complete.
    var pinLength by remember { mutableIntStateOf(4) }

    fun promptBiometric() {
        // A failed or cancelled prompt is ignored. The user stays on the current way and can ask
        // again from the fingerprint buttons.
        platform.quickUnlock.promptBiometricUnlock(
            bioTexts,
            onSuccess = { key -> loadWithKey(scope, onUnlocked, wrongPassword, repository, sheetShowing, statusMessage, key) },
            onFailure = {},
        )
    }

    // The lifecycle is read here during composition because LocalLifecycleOwner is a composition
    // local, and the effect below only captures it.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The quick-unlock settings decide where the screen opens.
    LaunchedEffect(platform) {
        // Because the effect is keyed on platform, a new LocalPlatform value reruns it from the
        // start, rereading every setting and resetting the way and the sheet.
        val quickUnlock = platform.quickUnlock
        // Both conditions must hold, and the && means hasPin is asked only when the PIN setting is
        // on; canPrompt on the next line is guarded the same way.
        pinUsable = platform.settings.pinEnabled().first() && quickUnlock.hasPin()
        bioUsable = platform.settings.biometricEnabled().first() && quickUnlock.canPrompt()
        pinLength = platform.settings.pinLength().first()
        // For example, biometrics on and a PIN set gives Biometric. The PIN is then reached only
        // through its button at 194.
        method.value = when {
            bioUsable -> UnlockMethod.Biometric
            pinUsable -> UnlockMethod.Pin
            else -> UnlockMethod.Master
        }
        // The PIN pad at 173 needs both method Pin and sheetShowing, so the sheet opens only when
        // the PIN is the starting way.
        sheetShowing.value = method.value == UnlockMethod.Pin
        // ready is set before the RESUMED wait, so the screen draws even while the window is in
        // the background.
        ready = true
        // The prompt waits for the window to be in front (a lock while minimised prompts on return).
        lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
        if (bioUsable) promptBiometric()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        AdytumWordmark(modifier = wordmarkSharedModifier(sharedScope, animatedScope))
        Spacer(Modifier.height(32.dp))
        // Until the settings are read, only the wordmark and spacer appear.
        if (!ready) return@Column
        // From five attempts on, the use-PIN buttons at 194 and 208 disappear. The pad branch
        // itself checks only method and sheetShowing.
        val usePin = pinUsable && pinAttempts.intValue < 5
        when {
            // Branch order matters. Method Pin with the sheet closed, as after loadWithKey
            // succeeds, falls to else and renders the master form.
            method.value == UnlockMethod.Pin && sheetShowing.value -> PinPad(
                pinLength = pinLength,
                errorSignal = pinErrorSignal.intValue,
                showBiometric = bioUsable,
                onBiometric = { promptBiometric() },
                onComplete = { entered ->
                    scope.launch {
                        // The state holders go in as MutableState objects rather than their
                        // current values, so whatever handlePinUnlock writes reaches this screen.
                        handlePinUnlock(
                            tooManyAttempts, platform, scope, onUnlocked, wrongPassword, pinAttempts, method,
                            pinErrorSignal, repository, sheetShowing, entered, statusMessage,
                        )
                    }
                },
                onUseMaster = { method.value = UnlockMethod.Master; sheetShowing.value = false },
            )
            method.value == UnlockMethod.Biometric -> {
                IconButton(onClick = { promptBiometric() }, modifier = Modifier.size(72.dp).handCursor()) {
                    ComposableSingletonsLockScreen.largeFingerprintIcon()
                }
                TextButton(onClick = { method.value = UnlockMethod.Master }, modifier = Modifier.handCursor(),
                    content = ComposableSingletonsLockScreen.biometricUseMasterLabel)
                if (usePin) TextButton(
                    onClick = { method.value = UnlockMethod.Pin; sheetShowing.value = true },
                    modifier = Modifier.handCursor(),
                    content = ComposableSingletonsLockScreen.biometricUsePinLabel,
                )
            }
            else -> MasterPasswordForm(
                repository = repository,
                onUnlocked = onUnlocked,
                wrongPassword = wrongPassword,
                statusMessage = statusMessage,
                scope = scope,
            )
        }
        // These extra ways show only under Master. Clearing the message on the way to the PIN
        // keeps a wrong-password text from appearing under the pad.
        if (method.value == UnlockMethod.Master && usePin) {
            TextButton(
                onClick = { statusMessage.value = ""; method.value = UnlockMethod.Pin; sheetShowing.value = true },
                modifier = Modifier.handCursor(),
                content = ComposableSingletonsLockScreen.masterUsePinLabel,
            )
        }
        if (method.value == UnlockMethod.Master && bioUsable) {
            IconButton(onClick = { promptBiometric() }, modifier = Modifier.handCursor()) {
                ComposableSingletonsLockScreen.fingerprintIcon()
            }
        }
        // The message is hidden on the master way because MasterPasswordForm already shows it, so
        // it never appears twice.
        if (statusMessage.value.isNotEmpty() && method.value != UnlockMethod.Master) {
            Text(statusMessage.value, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        }
    }
}

@Composable
private fun MasterPasswordForm(
    repository: VaultRepository,
    onUnlocked: () -> Unit,
    wrongPassword: String,
    statusMessage: MutableState<String>,
    scope: CoroutineScope,
) {
    // The form leaves composition whenever another way is chosen, so coming back starts with an
    // empty password.
    var password by remember { mutableStateOf("") }
    // busy blocks a second submit from the Enter key, IME Done or the button while one attempt is
    // running.
    var busy by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Because password and busy are state delegates, submit reads their current values when
    // called, not the values from when it was created.
    val submit = {
        if (!busy && password.isNotEmpty()) {
            busy = true
            scope.launch {
                unlockAttempt(repository, password, onUnlocked, wrongPassword, statusMessage)
                busy = false
            }
        }
    }
    // requestFocus can throw if the requester is not yet attached; runCatching just skips focusing
    // in that case.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column(Modifier.widthIn(max = 360.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Each keystroke clears the status message, so the error stays only until the next edit.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; statusMessage.value = "" },
            label = ComposableSingletonsLockScreen.masterPasswordLabel,
            singleLine = true,
            readOnly = busy,
            isError = statusMessage.value.isNotEmpty(),
            supportingText = statusMessage.value.takeIf { it.isNotEmpty() }?.let { { Text(it) } },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("master_password")
                .onKeyEvent { if (it.type == KeyEventType.KeyUp && it.key == Key.Enter) { submit(); true } else false },
        )
        Spacer(Modifier.height(12.dp))
        // enabled mirrors submit's own guard, so the button greys out during an attempt and while
        // the field is empty.
        Button(
            onClick = submit,
            enabled = !busy && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().handCursor(),
            content = ComposableSingletonsLockScreen.unlockLabel,
        )
    }
}

/** The PIN slots and a 3×4 keypad; digits also come from the keyboard once the pad has focus. */
@Composable
private fun PinPad(
    pinLength: Int,
    errorSignal: Int,
    showBiometric: Boolean,
    onBiometric: () -> Unit,
    onComplete: (String) -> Unit,
    onUseMaster: () -> Unit,
) {
    var entered by remember { mutableStateOf("") }
    val shake = remember { Animatable(0f) }
    val keyboard = remember { FocusRequester() }
    // A wrong PIN empties the slots and shakes them.
    LaunchedEffect(errorSignal) {
        // If PinPad enters composition with a nonzero signal, for example when reopened after
        // earlier errors, the effect still runs once, clearing and shaking.
        if (errorSignal == 0) return@LaunchedEffect
        entered = ""
        // The offsets are in dp (read at 316), each reached in 50 ms, about 250 ms in all and
        // ending centred at 0.
        for (x in listOf(14f, -12f, 8f, -4f, 0f)) shake.animateTo(x, tween(50))
    }
    LaunchedEffect(Unit) { runCatching { keyboard.requestFocus() } }
    fun type(digit: Char) {
        // A full PIN ignores further digits until an error clears it or Backspace removes one.
        // With length 4, "1234" followed by 5 stays "1234".
        if (entered.length >= pinLength) return
        entered += digit
        // onComplete fires once per fill, at the moment the length reaches pinLength.
        if (entered.length == pinLength) onComplete(entered)
    }
    // focusable and the requester let key events reach onKeyEvent. The pointer loop calls
    // awaitKeyboardFocusOnTap with this requester for as long as the pad is shown.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .focusRequester(keyboard)
            .focusable()
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitKeyboardFocusOnTap(keyboard) } }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only KeyDown is handled; returning true consumes digits and Backspace, and other
                // keys pass on.
                val c = event.utf16CodePoint.toChar()
                when {
                    c in '0'..'9' -> { type(c); true }
                    // dropLast on an empty string gives an empty string, so Backspace on no digits
                    // is harmless.
                    event.key == Key.Backspace -> { entered = entered.dropLast(1); true }
                    else -> false
                }
            }
            .testTag("pin_pad"),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.offset { IntOffset(shake.value.dp.roundToPx(), 0) },
        ) {
            // Slot i is filled when i < entered.length. For length 4 and entered "12", slots 0 and
            // 1 are filled.
            repeat(pinLength) { i ->
                val filled = i < entered.length
                Box(
                    Modifier.size(16.dp).then(
                        if (filled) Modifier.background(MaterialTheme.colorScheme.primary, CircleShape)
                        else Modifier.border(2.dp, MaterialTheme.colorScheme.outline, CircleShape)
                    )
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        val key = Modifier.size(72.dp)
        for (row in listOf("123", "456", "789")) {
            Row {
                for (d in row) PadKey(key, onClick = { type(d) }) {
                    Text(
                        d.toString(),
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
        Row {
            // Without biometrics a Spacer of the same key size keeps 0 centred under 8.
            if (showBiometric) PadKey(key, onClick = onBiometric, content = ComposableSingletonsLockScreen.fingerprintIcon)
            else Spacer(key)
            PadKey(key, onClick = { type('0') }, content = ComposableSingletonsLockScreen.zeroDigit)
            PadKey(key, onClick = { entered = entered.dropLast(1) }, content = ComposableSingletonsLockScreen.backspaceIcon)
        }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = onUseMaster, modifier = Modifier.handCursor(), content = ComposableSingletonsLockScreen.pinPadUseMasterLabel)
    }
}

@Composable
private fun PadKey(modifier: Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    // Padding comes first, so the circle is 72 − 2×4 = 64 dp inside a 4 dp gap. Clipping before
    // clickable keeps the ripple round.
    Box(
        modifier.padding(4.dp).clip(CircleShape).clickable(onClick = onClick).handCursor(),
        contentAlignment = Alignment.Center,
    ) { content() }
}
