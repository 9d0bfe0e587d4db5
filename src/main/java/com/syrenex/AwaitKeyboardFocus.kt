/*
 * Suspends until one pointer press arrives, then asks the focus requester for keyboard focus. Each
 * call handles only one press.
 */
package com.syrenex

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Requests keyboard focus when the PIN screen is tapped. Observing the raw
// down in the Initial pass, without requiring it unconsumed and without
// consuming it, keeps the tap landing on its target normally.
// An extension of the pointer scope, since its suspending calls are restricted to that receiver.
internal suspend fun AwaitPointerEventScope.awaitKeyboardFocusOnTap(
    keyboard: FocusRequester,
) {
    // Returns on the first down and does not wait for its up.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // runCatching discards any exception from requestFocus, so a failed request does not end the
    // pointer-input coroutine.
    runCatching { keyboard.requestFocus() }
}
