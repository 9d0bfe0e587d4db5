/*
 * Acts as a Compose DisposableEffect result that detaches the given observer from the owner's
 * lifecycle when the effect is disposed.
 */
package com.syrenex

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class NoteEditorDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer would keep receiving lifecycle events after the
        // effect is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
