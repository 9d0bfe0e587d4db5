/*
 * Forwards a connected link to the on callback, labelled with this phone's own device name instead
 * of anything the link reports.
 */
package com.syrenex

import com.syrenex.sync.PhoneSync
import com.syrenex.sync.SyncLink
import com.syrenex.sync.SyncPlatform

/**
 * Hands each connected link to [on] together with this phone's device name.
 */
internal class WaitingOfPhone(
    private val on: suspend (SyncLink, String) -> Unit,
    private val sync: SyncPlatform,
) {
    /** Passes [link] and the device name to [on] and returns when it is done. */
    suspend operator fun invoke(link: SyncLink) {
        // sync must be a PhoneSync here; any other SyncPlatform makes the cast throw a
        // ClassCastException before on is called.
        on(link, (sync as PhoneSync).deviceName)
    }
}
