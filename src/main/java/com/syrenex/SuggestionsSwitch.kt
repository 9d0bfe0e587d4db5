/*
 * Pairs a readable StateFlow of the current state with a setter that changes it.
 */
package com.syrenex

import kotlinx.coroutines.flow.StateFlow

/** An observable on/off switch for suggestions. */
interface SuggestionsSwitch {
    val on: StateFlow<Boolean>

    fun set(on: Boolean)
}
