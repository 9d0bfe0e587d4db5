/*
 * Forwards a connected link to the on callback, labelled with this phone's own device name instead
 * of anything the link reports.
 */
package com.syrenex

import com.syrenex.sync.PhoneSync
import com.syrenex.sync.SyncLink

/**
 * Hands each connected link to [on] together with this phone's device name.
 */
internal class WaitingOfPhone(
    private val on: suspend (SyncLink, String) -> Unit,
    private val sync: PhoneSync,
) {
    /** Passes [link] and the device name to [on] and returns when it is done. */
    suspend operator fun invoke(link: SyncLink) {
        on(link, sync.deviceName)
    }
}
