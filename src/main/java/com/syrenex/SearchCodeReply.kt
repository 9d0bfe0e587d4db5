/*
 * Builds a suspending reply that publishes each code and a fresh deferred into two shared states,
 * then returns whatever Boolean other code completes that deferred with.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred

/** The per-attempt code check: show the digits, then park until the answer completes, then
 *  clear both states however the wait ends. Shaped to drop in as the server's code reply. */
internal fun searchCodeReply(
    code: MutableState<String?>,
    answer: MutableState<CompletableDeferred<Boolean>?>,
): suspend (String) -> Boolean = { digits ->
    val reply = CompletableDeferred<Boolean>()
    code.value = digits
    answer.value = reply
    try {
        reply.await()
    } finally {
        // This also runs on cancellation, so a finished or abandoned attempt never stays in either
        // state.
        code.value = null
        answer.value = null
    }
}
