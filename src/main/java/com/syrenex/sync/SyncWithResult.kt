/*
 * Connects to the sighted computer by its id and runs one SyncClient sync for the given pairing
 * over that link. The link is closed whether the sync returns or throws. Connection failures
 * become NotConnected, but cancellation passes through unchanged.
 */
package com.syrenex.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Connects to a sighted computer and runs one sync over the link,
 * closing the link afterwards.
 */
internal class SyncWithResult(
    private val watcher: BluetoothWatcher,
    private val sighting: BluetoothWatcher.Sighting,
    private val sync: ComputerAutoSync,
    private val pairing: Pairing,
    private val sent: Boolean,
) : suspend (CoroutineScope) -> SyncResult {

    override suspend fun invoke(scope: CoroutineScope): SyncResult {
        val link: ComputerLink = try {
            watcher.connectTo(sighting.id)
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is itself a CancellationException, so this clause must
            // come before the general cancellation clause to be reported as a missed answer.
            throw ComputerAutoSync.NotConnected("no answer in time")
        } catch (e: CancellationException) {
            // Cancellation is not a failed connection; let it through.
            throw e
        } catch (e: Exception) {
            throw ComputerAutoSync.NotConnected(e.toString())
        }
        return link.use {
            // The current callback reports the sent flag only for this pairing's id and null for
            // every other id.
            SyncClient(
                link,
                sync.vault,
                sync.pairings,
                it.computerName,
                sync.inbox,
                sync.kind,
                flip = { if (it == pairing.id) sent else null },
            ).sync(pairing)
        }
    }
}
