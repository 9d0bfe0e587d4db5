/*
 * Turns each incoming code into a wait: the digits and a new deferred go into shared states, and
 * the call resumes with the Boolean that some other code completes it with.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred

/** The per-attempt code check: show the digits, then park until the answer completes, then
 *  clear both states however the wait ends. Shaped to drop in as the server's code reply. */
internal fun startCodeReply(
    code: MutableState<String?>,
    answer: MutableState<CompletableDeferred<Boolean>?>,
): suspend (String) -> Boolean = { digits ->
    val reply: CompletableDeferred<Boolean> = CompletableDeferred()
    code.value = digits
    answer.value = reply
    try {
        reply.await()
    } finally {
        // Clearing in finally covers cancellation as well as a normal answer.
        code.value = null
        answer.value = null
    }
}
