/*
 * Pairs a lifecycle owner with the observer registered on it, so disposal can detach that
 * observer.
 */
package com.syrenex

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Returned by the DisposableEffect to remove the lifecycle observer when the
// composable leaves composition.
internal class LockFlowDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Needs the same observer instance that was added, since removeObserver detaches only that
     * instance.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
