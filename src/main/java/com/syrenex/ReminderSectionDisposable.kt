/*
 * Acts as a Compose DisposableEffect result that unregisters the given observer from the owner's
 * lifecycle on dispose.
 */
package com.syrenex

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ReminderSectionDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        val lifecycle: Lifecycle = lifecycleOwner.lifecycle
        // Stops lifecycle events reaching the observer once the effect leaves composition.
        lifecycle.removeObserver(observer)
    }
}
