/*
 * Answers one connected device for up to three minutes, with answering true only while the server
 * runs. It then passes the result to afterSearch, publishes it as the outcome and increments
 * pairingsChanged.
 */
package com.syrenex

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.syrenex.sync.SyncFailure
import com.syrenex.sync.SyncLink
import com.syrenex.sync.SyncPlatform
import com.syrenex.sync.SyncResult
import com.syrenex.sync.SyncVault
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/** Serves on [link] for up to three minutes while [answering] is set; a timeout counts as a
 *  broken sync. The result is handed on, published as the outcome, and the pairings counter
 *  is bumped. */
internal suspend fun answerDevice(
  link: SyncLink,
  ownName: String,
  answering: MutableState<Boolean>,
  vault: SyncVault,
  sync: SyncPlatform,
  code: MutableState<String?>,
  answer: MutableState<CompletableDeferred<Boolean>?>,
  platform: Platform,
  repository: VaultRepository,
  outcome: MutableState<SearchOutcome?>,
  pairingsChanged: MutableIntState,
) {
  answering.value = true
  val result: SyncResult = try {
    // 180_000 ms is three minutes. If the server has not returned by then, withTimeoutOrNull gives
    // null, which becomes a BROKEN failure.
    withTimeoutOrNull(180_000L) { runSearchServer(link, vault, sync, ownName, code, answer) }
      ?: SyncResult.Failed(SyncFailure.BROKEN)
  } finally {
    // This sits in finally so the flag drops even if serving throws or is cancelled.
    answering.value = false
  }
  afterSearch(platform, sync, repository, result)
  outcome.value = SearchOutcome.Answered(result)
  pairingsChanged.intValue++
}
