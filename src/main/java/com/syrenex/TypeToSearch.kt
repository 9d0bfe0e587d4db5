/*
 * Turns plain typing on a desktop screen into search input: typeToSearch puts a focusable key
 * listener on a surface and keeps focus there while the window is focused, typing is enabled and
 * no search is active. Each key event is filtered by typedText down to one printable character,
 * which goes to onType and consumes the event.
 */
package com.syrenex

import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalWindowInfo

/** The printable text a JVM key event carries, or null for navigation/control keys. */
fun KeyEvent.typedText(): String? {
    // Only events of Unknown type pass, so KeyDown and KeyUp events are rejected here.
    if (type != KeyEventType.Unknown) return null
    // Ctrl together with Alt still passes, so only Meta, or Ctrl without Alt, marks a shortcut.
    if (isMetaPressed || (isCtrlPressed && !isAltPressed)) return null
    val cp = utf16CodePoint
    // Code point 0 and code points above 0xFFFE are rejected because they cannot be one Char; for
    // example 0x41 yields "A", while a space fails the whitespace check below.
    if (cp in 1..0xFFFE) {
        val char = cp.toChar()
        if (!char.isWhitespace() && !char.isISOControl() && !char.isSurrogate()) return char.toString()
    }
    return null
}

/**
 * While [enabled], any printable key pressed on the surface this modifier is attached to is passed to
 * [onType]. On a computer it attaches a focusable `onKeyEvent` modifier; on other devices it returns an
 * empty [Modifier].
 *
 * Never grabs keyboard focus while [searching], and only focuses while the window itself is focused.
 */
@Composable
fun typeToSearch(searching: Boolean, enabled: Boolean = true, onType: (String) -> Unit): Modifier {
    if (!LocalPlatform.current.device.computer) return Modifier
    val focusRequester = remember { FocusRequester() }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val currentOnType = rememberUpdatedState(onType)
    val currentEnabled = rememberUpdatedState(enabled)
    // (Re)focus the capture surface whenever the window is focused, [enabled] is true and we're not
    // already in the search field.
    LaunchedEffect(windowFocused, searching, enabled) {
        if (windowFocused && !searching && enabled) {
            // A failing focus request is swallowed rather than thrown out of the effect.
            runCatching { focusRequester.requestFocus() }
        }
    }
    // The keys are the State holders, which keep their identity, so the lambda is built once yet
    // reads the latest enabled flag and callback.
    val onKeyEvent = remember(currentEnabled, currentOnType) {
        { event: KeyEvent ->
            val text = if (currentEnabled.value) event.typedText() else null
            if (text != null) currentOnType.value(text)
            // Only consume keys that were actually acted on; everything else keeps propagating.
            text != null
        }
    }
    return Modifier.onKeyEvent(onKeyEvent).focusRequester(focusRequester).focusable()
}
