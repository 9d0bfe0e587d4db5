/*
 * Runs one phone-side sync session over a given link by serving the local vault through a
 * SyncServer, then publishes the outcome to Compose state. While the session runs, the busy flag
 * is set, and the pairing code and its pending answer are exposed so the user can confirm or
 * reject them. All three are cleared afterwards, even when the session fails or is cancelled.
 */
package com.syrenex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.syrenex.sync.PhoneSync
import com.syrenex.sync.SyncFailure
import com.syrenex.sync.SyncLink
import com.syrenex.sync.SyncResult
import com.syrenex.sync.SyncServer
import com.syrenex.sync.SyncVault

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class PhoneSideSyncRunner(
    private val platform: Platform,
    private val launchedScope: CoroutineScope,
    private val sync: PhoneSync,
    private val busyState: MutableState<Boolean>,
    private val vault: SyncVault,
    private val codeState: MutableState<String?>,
    private val answerState: MutableState<CompletableDeferred<Boolean>?>,
    private val repository: VaultRepository,
    private val lastState: MutableState<SyncResult?>,
    private val pairingsChangedState: MutableIntState
) : suspend (SyncLink) -> Unit {
    override suspend fun invoke(link: SyncLink) {
        busyState.value = true
        val result = try {
            // The limit is 180,000 ms, or three minutes; on timeout withTimeoutOrNull yields null,
            // which the elvis operator turns into a BROKEN failure.
            withTimeoutOrNull(180_000L) {
                SyncServer(
                    link = link,
                    vault = vault,
                    pairings = sync.pairings,
                    deviceName = sync.deviceName,
                    kind = sync.kind,
                    flip = { pairingId -> sync.auto?.flip(pairingId) }
                ).serve { code ->
                    // Show the pairing code and wait for the user to confirm or reject it
                    val answer = CompletableDeferred<Boolean>()
                    codeState.value = code
                    answerState.value = answer
                    // The session waits until something else completes the deferred with true or
                    // false; finally clears the prompt even if the wait is cancelled.
                    try {
                        answer.await()
                    } finally {
                        codeState.value = null
                        answerState.value = null
                    }
                }
            } ?: SyncResult.Failed(SyncFailure.BROKEN)
        } finally {
            busyState.value = false
        }
        // Reminders are resynced only when this sync changed the local vault and the platform
        // supports reminders; runCatching keeps a reminder error from stopping the state updates
        // below.
        if (result is SyncResult.Synced && result.changedHere && platform.reminders.supported) {
            launchedScope.runCatching { repository.vault.value?.let { platform.reminders.sync(it.notes) } }
        }
        if (result is SyncResult.Synced) sync.auto?.recordSync(result)
        lastState.value = result
        // Incremented after every session, whatever its result, so readers of this counter see a
        // change each time.
        pairingsChangedState.intValue++
    }
}
