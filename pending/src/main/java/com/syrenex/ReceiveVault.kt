/*
 * Runs one phone-side sync session in which the computer connects and the phone serves it,
 * bridging the coroutine to Compose state. busy stays raised for the whole wait. A pairing prompt
 * is exposed through code and answer until the UI completes the deferred. A synced result clears
 * failure and is forwarded, while a failure hands the pre-sync value back to afterFailure and
 * records the reason.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syrenex.sync.PhoneSync
import com.syrenex.sync.SyncFailure
import com.syrenex.sync.SyncLink
import com.syrenex.sync.SyncResult
import com.syrenex.sync.SyncServer
import com.syrenex.sync.SyncVault
import com.syrenex.sys.ioDispatcher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The phone waits for the computer to connect over [link] and serves it one sync.
 * While a pairing code is shown, [code] holds it and [answer] waits for the user's
 * decision. A timeout or failure is reported through [failure].
 */
internal suspend fun receiveFromComputerSync(
    link: SyncLink,
    sync: PhoneSync,
    vault: SyncVault,
    busy: MutableState<Boolean>,
    code: MutableState<String?>,
    answer: MutableState<CompletableDeferred<Boolean>?>,
    failure: MutableState<SyncFailure?>,
    received: State<(SyncResult.Synced) -> Unit>,
) {
    busy.value = true
    // Captured on the IO dispatcher before serving, so a failed sync can pass it back to
    // afterFailure.
    val before = withContext(ioDispatcher) { sync.beforeSync() }
    val result = try {
        // The deadline keeps the wait from lasting forever when nobody connects.
        withTimeoutOrNull(180_000) {
            SyncServer(
                link, vault, sync.pairings, sync.deviceName, onceOnly = true, kind = sync.kind,
                flipWaiting = { given -> sync.auto?.flip(given) },
            ).serve { digits ->
                val decision = CompletableDeferred<Boolean>()
                code.value = digits
                answer.value = decision
                try {
                    // Suspends until the UI completes the deferred; if the 180_000 ms (three
                    // minute) timeout cancels this wait, the finally still clears the prompt.
                    decision.await()
                } finally {
                    code.value = null
                    answer.value = null
                }
            }
        } ?: SyncResult.Failed(SyncFailure.BROKEN)
    } finally {
        // Placed in finally so busy drops even on cancellation or an exception from serving.
        busy.value = false
    }
    when (result) {
        is SyncResult.Synced -> {
            failure.value = null
            sync.auto?.recordSync(result)
            // Reads the callback from State at call time, so the latest lambda is invoked.
            received.value(result)
        }
        is SyncResult.Failed -> {
            withContext(ioDispatcher) { sync.afterFailure(before) }
            failure.value = result.reason
        }
    }
}
