/*
 * Abstracts the platform's autofill switch. Callers read and toggle it through isEnabled, enable
 * and disable, and can check what Chrome itself still requires. The remaining members default to
 * null, false or a no-op, so a platform implements only what it can observe or support.
 */
package com.syrenex

import kotlinx.coroutines.flow.StateFlow

/** Filling into other apps (autofill). */
interface AutofillSetting {
    fun isEnabled(): Boolean
    fun enable()
    fun disable()

    /** Whether Chrome still needs a setting switched on before it can use autofill. */
    fun chromeNeedsSetting(): Boolean

    /** Opens the Chrome settings where that is done. */
    fun openChromeSettings()

    /** Live enabled state, where the platform can observe it; `null` otherwise. */
    val enabledNow: StateFlow<Boolean>? get() = null

    /** Re-reads the current state. Default no-op. */
    fun refresh() {}

    /** Whether autofill is switched off in the system settings. */
    val offInSystemSettings: Boolean get() = false

    /** What gets offered where, where the platform supports it. */
    val suggestions: SuggestionsSwitch? get() = null

    /** Removes what has been handed out for autofill so far. Default no-op. */
    fun forgetVault() {}
}
