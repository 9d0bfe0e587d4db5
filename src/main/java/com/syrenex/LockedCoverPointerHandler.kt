/*
 * Defines a pointer input handler for a locked cover that swallows all touch input for as long as
 * it is attached.
 */
package com.syrenex

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer event so nothing underneath the cover receives input.
internal object LockedCoverPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // awaitPointerEvent suspends between events, so this loop ends only when the pointer
            // input coroutine is cancelled.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
