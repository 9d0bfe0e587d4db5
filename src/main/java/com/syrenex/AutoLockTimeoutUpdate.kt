/*
 * Suspendable action that writes one fixed auto-lock timeout choice to platform settings; the
 * passed coroutine scope is ignored.
 */
package com.syrenex

import kotlinx.coroutines.CoroutineScope

internal class AutoLockTimeoutUpdate(
    private val platform: Platform,
    private val choice: AutoLockTimeout,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        platform.settings.setAutoLockTimeout(choice)
    }
}
