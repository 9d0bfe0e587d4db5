/*
 * Suspendable action that stores one fixed theme mode in platform settings; the coroutine scope it
 * receives is ignored.
 */
package com.syrenex

import com.syrenex.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope

internal class ThemeModeUpdate(
    private val platform: Platform,
    private val mode: ThemeMode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        platform.settings.setThemeMode(mode)
    }
}
