/*
 * Private, so only code in this file can implement or use it.
 */
package com.syrenex

import com.syrenex.sync.SyncLink

/**
 * Waits for a sync connection and hands it to the given callback.
 */
private sealed interface Waiting {
    suspend fun run(onConnection: suspend (SyncLink, String) -> Unit)
}
