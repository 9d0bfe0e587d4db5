/*
 * Publishes a pairing code through Compose state, then suspends until the user completes the
 * posted reply with yes or no.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred

/** Publishes [digits] to [code] and suspends until the user answers through [answer]. */
internal suspend fun receiveBySearchPairCode(
    digits: String,
    code: MutableState<String?>,
    answer: MutableState<CompletableDeferred<Boolean>?>,
): Boolean {
    val reply = CompletableDeferred<Boolean>()
    code.value = digits
    answer.value = reply
    try {
        return reply.await()
    } finally {
        // This runs on cancellation too, so neither a stale code nor a dead reply is left showing.
        code.value = null
        answer.value = null
    }
}
