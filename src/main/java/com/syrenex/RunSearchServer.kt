/*
 * Builds a SyncServer from the platform's pairings and kind plus the given link, vault and name.
 * It then serves one session whose code checks go through searchCodeReply, and it returns the
 * server's SyncResult.
 */
package com.syrenex

import androidx.compose.runtime.MutableState
import com.syrenex.sync.SyncLink
import com.syrenex.sync.SyncPlatform
import com.syrenex.sync.SyncResult
import com.syrenex.sync.SyncServer
import com.syrenex.sync.SyncVault
import kotlinx.coroutines.CompletableDeferred

/** The searcher's server for one channel: auto sync may be switched through [SyncPlatform.auto],
 *  and [searchCodeReply] parks each attempt on the shown code until it is answered. */
internal suspend fun runSearchServer(
  link: SyncLink,
  vault: SyncVault,
  sync: SyncPlatform,
  ownName: String,
  code: MutableState<String?>,
  answer: MutableState<CompletableDeferred<Boolean>?>,
): SyncResult {
  val pairings = sync.pairings
  val kind = sync.kind
  val server = SyncServer(
    link = link,
    vault = vault,
    pairings = pairings,
    deviceName = ownName,
    kind = kind,
    flip = { pairingId -> sync.auto?.flip(pairingId) },
  )
  return server.serve(searchCodeReply(code, answer))
}
