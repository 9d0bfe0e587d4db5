/*
 * Forwards a connected computer link to the on callback, using the name the link reports for its
 * computer.
 */
package com.syrenex

import com.syrenex.sync.ComputerLink
import com.syrenex.sync.SyncLink

/**
 * Hands each connected computer link to [on] together with the computer's name.
 */
internal class WaitingOfComputer(
    private val on: suspend (SyncLink, String) -> Unit,
) {
    /** Passes [link] and its computer name to [on] and returns when it is done. */
    suspend operator fun invoke(link: ComputerLink) {
        // The caller stays suspended until on returns.
        on(link, link.computerName)
    }
}
