/*
 * Lets a vault be received over sync in two ways: on demand, by searching for a phone, or
 * passively, by advertising and waiting for a computer to connect. Both screens poll the
 * platform's blocker every 1.5 seconds and show its fix content instead of the sync controls while
 * one is present. Both use the same handshake for pairing codes: the sync coroutine stores the
 * code and a CompletableDeferred in state, the dialog completes it with the user's answer, and the
 * coroutine resumes. The search path also snapshots the stored pairing ids first, so a failed
 * attempt can remove the pairings it added.
 */
package com.syrenex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.cancel
import com.syrenex.res.receive_find_phone
import com.syrenex.res.receive_phone_hint
import com.syrenex.res.settings_sync_computer
import com.syrenex.res.settings_sync_phone
import com.syrenex.res.settings_title
import com.syrenex.res.sync_computer_hint
import com.syrenex.res.sync_error_not_found
import com.syrenex.res.sync_looking
import com.syrenex.res.sync_now
import com.syrenex.res.sync_pair_new
import com.syrenex.res.sync_phone_waiting
import com.syrenex.res.sync_syncing
import com.syrenex.sync.DeviceKind
import com.syrenex.sync.DeviceSearch
import com.syrenex.sync.PairingStore
import com.syrenex.sync.PhoneNotFound
import com.syrenex.sync.PhoneSync
import com.syrenex.sync.SyncBlocker
import com.syrenex.sync.SyncFailure
import com.syrenex.sync.SyncPlatform
import com.syrenex.sync.SyncResult
import com.syrenex.sync.SyncUnavailable
import com.syrenex.sync.SyncVault
import com.syrenex.sys.ioDispatcher
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.jetbrains.compose.resources.stringResource

/**
 * Drops every pairing whose id is not in [before]. Failures of the store
 * are ignored.
 */
private fun PairingStore.forgetAddedSince(before: Set<String>) {
    // Example: before = {a, b} and the store now holds a, b and c, so only c is removed.
    runCatching {
        pairings().filter { it.id !in before }
            .forEach { remove(it.id) }
    }
}

/** The ids of every stored pairing, or none if the store cannot be read. */
private fun PairingStore.ids(): Set<String> =
    runCatching { pairings().map { it.id }.toSet() }.getOrDefault(emptySet())

/**
 * Starts a phone search when the user taps. It shows lookup and sync progress with a cancel
 * button, then reports the outcome either through onReceived or as a problem shown below the
 * controls.
 */
@Composable
fun ReceiveBySearch(
    sync: SyncPlatform,
    search: DeviceSearch,
    onReceived: (SyncResult.Synced) -> Unit,
) {
    // Renders nothing when the current repository cannot take part in sync.
    val vault = LocalVaultRepository.current as? SyncVault ?: return
    // The search coroutine can outlive a recomposition, so it calls the latest callback through
    // this state rather than the one captured at launch.
    val currentOnReceived by rememberUpdatedState(onReceived)
    val forComputer = sync.kind == DeviceKind.COMPUTER
    val scope = rememberCoroutineScope()
    // Finding moves from IDLE to LOOKING when a search starts, to SYNCING when the search reports
    // transfer, and back to IDLE in the job's finally block.
    var finding by remember { mutableStateOf(Finding.IDLE) }
    var problem by remember { mutableStateOf<ReceiveProblem?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    var pendingCode by remember { mutableStateOf<String?>(null) }
    // This is non-null only while a code is waiting for the user. The dialog completes it, and
    // that resumes the suspended onOffer callback.
    var pendingAnswer by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    var unavailable by remember { mutableStateOf<SyncBlocker?>(sync.blocker()) }
    // After a fix, re-read the blocker and clear the last problem.
    val fixed = sync.rememberFix(
        remember(sync) {
            {
                unavailable = sync.blocker()
                problem = null
            }
        },
    )

    // Poll the blocker so the screen follows changes made outside the app.
    LaunchedEffect(sync) {
        // Keyed on sync, so the loop is cancelled when sync changes or the screen leaves
        // composition, and a new loop starts for a new sync.
        while (true) {
            unavailable = sync.blocker()
            delay(1500)
        }
    }
    // Keep the screen awake only while syncing is possible.
    if (unavailable == null) sync.KeepScreenOn()

    fun find() {
        // A second tap while a lookup runs would start a second, parallel
        // one.
        if (job?.isActive == true) return
        problem = null
        job = scope.launch {
            finding = Finding.LOOKING
            // Snapshot of the known pairings, so a failed find can drop
            // whatever it added.
            val before = withContext(ioDispatcher) { sync.store.ids() }
            try {
                var result: SyncResult? = null
                // The timeout keeps a stalled search from blocking the
                // screen forever.
                try {
                    // 180_000 ms is three minutes. When it runs out, the search is treated as a
                    // broken sync, not as a cancellation.
                    result = withTimeout(180_000) {
                        search.find(
                            sync = sync,
                            vault = vault,
                            onSyncing = { finding = Finding.SYNCING },
                            onOffer = { peer ->
                                // Show the code and wait for the user's answer.
                                val answer = CompletableDeferred<Boolean>()
                                pendingAnswer = answer
                                pendingCode = peer.sas
                                try {
                                    // The search stays suspended here until the dialog answers.
                                    // The finally block clears the dialog even if the job is
                                    // cancelled or times out while waiting.
                                    answer.await()
                                } finally {
                                    pendingAnswer = null
                                    pendingCode = null
                                }
                            },
                        )
                    }
                } catch (e: TimeoutCancellationException) {
                    // TimeoutCancellationException is a subclass of CancellationException, so it
                    // must be caught first. Otherwise a timeout would be rethrown as a plain
                    // cancellation and no error would be shown.
                    result = SyncResult.Failed(SyncFailure.BROKEN)
                } catch (e: CancellationException) {
                    // A cancel from the button or from leaving the screen is rethrown. No problem
                    // is set, and the finally block still resets finding.
                    throw e
                } catch (e: SyncUnavailable) {
                    // The unavailable and not-found cases leave result null. They only set a
                    // problem and do not reach the pairing cleanup below.
                    problem = ReceiveProblem.Unavailable(e.blocker)
                } catch (e: PhoneNotFound) {
                    problem = ReceiveProblem.NotFound
                } catch (e: Exception) {
                    result = SyncResult.Failed(SyncFailure.BROKEN)
                }
                when (val r = result) {
                    is SyncResult.Synced -> {
                        // recordSync is called only when sync.auto is non-null.
                        sync.auto?.recordSync(r)
                        currentOnReceived(r)
                    }
                    is SyncResult.Failed -> {
                        // Drop any pairing the failed find left behind.
                        withContext(ioDispatcher) { sync.store.forgetAddedSince(before) }
                        // The cleanup runs before the problem is set, so the error appears only
                        // after the store has been trimmed back to the snapshot.
                        problem = ReceiveProblem.Failed(r.reason)
                    }
                    null -> Unit
                }
            } finally {
                finding = Finding.IDLE
            }
        }
    }

    StatusPanel {
        val blocker = unavailable
        if (blocker != null) {
            // A current blocker takes priority over both progress and the idle prompt.
            BlockerContent(blocker, forComputer, fixed)
        } else if (finding != Finding.IDLE) {
            Working(
                stringResource(
                    if (finding == Finding.LOOKING) Res.string.sync_looking else Res.string.sync_syncing,
                ),
            )
            Spacer(Modifier.height(12.dp))
            // Cancelling the job unwinds the search through the CancellationException branch and
            // the finally block, which returns the panel to the idle prompt.
            PressScaleOutlinedButton(onClick = { job?.cancel() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.cancel))
            }
        } else {
            Text(
                text = stringResource(
                    Res.string.sync_computer_hint, stringResource(
                        Res.string.settings_title
                    ), stringResource(
                        Res.string.settings_sync_phone
                    ), stringResource(
                        Res.string.receive_find_phone
                    )
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            PressScaleButton(onClick = { find() }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.receive_find_phone))
            }
        }
        // Problems are hidden while a search is running. find() also clears the problem when it
        // starts, so an old error never shows beside new progress.
        if (finding == Finding.IDLE) {
            when (val p = problem) {
                is ReceiveProblem.Failed -> {
                    Spacer(Modifier.height(16.dp))
                    Problem(failureText(p.reason, forComputer = true))
                }

                is ReceiveProblem.Unavailable -> {
                    Spacer(Modifier.height(16.dp))
                    BlockerContent(p.blocker, forComputer, fixed)
                }

                ReceiveProblem.NotFound -> {
                    Spacer(Modifier.height(16.dp))
                    Problem(
                        stringResource(
                            Res.string.sync_error_not_found,
                            stringResource(Res.string.settings_sync_phone),
                        ),
                    )
                }

                null -> Unit
            }
        }
    }

    // The dialog is drawn over the panel whenever a code is pending. A second answer has no
    // effect, because complete on an already completed deferred returns false.
    pendingCode?.let { code ->
        CodeDialog(code, new = true, onConfirm = { ok -> pendingAnswer?.complete(ok) })
    }
}

/**
 * While sync is available, keeps advertising so a computer can connect. Each incoming transport is
 * received, and the outcome goes to onReceived or becomes a failure message.
 */
@Composable
fun ReceiveFromComputer(
    sync: PhoneSync,
    onReceived: (SyncResult.Synced) -> Unit,
) {
    val vault = LocalVaultRepository.current as? SyncVault ?: return
    
    val currentOnReceived by rememberUpdatedState(onReceived)
    var unavailable by remember { mutableStateOf(sync.blocker()) }
    var working by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<SyncFailure?>(null) }
    var pendingCode by remember { mutableStateOf<String?>(null) }
    var pendingAnswer by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    
    // Here the fix callback only re-reads the blocker. Any earlier failure stays visible until the
    // next transfer starts.
    val fixed = sync.rememberFix(
        remember(sync) {
            {
                unavailable = sync.blocker()
            }
        },
    )

    LaunchedEffect(sync) {
        while (true) {
            unavailable = sync.blocker()
            delay(1500)
        }
    }

    if (unavailable == null) {
        sync.KeepScreenOn()
        // This effect is inside the availability check. When a blocker appears, it leaves
        // composition and is cancelled, which stops advertising until sync becomes available
        // again.
        LaunchedEffect(sync) {
            while (true) {
                try {
                    // advertise runs this block for each connection it gets and passes in the
                    // transport. The outer loop calls advertise again after it returns or throws.
                    sync.advertise {
                        working = true
                        // Clearing the failure at the start of each transfer stops a previous
                        // error from showing next to new progress.
                        failure = null
                        try {
                            when (val res = sync.receive(
                                transport = it,
                                vault = vault,
                                onOffer = { peer ->
                                    val answer = CompletableDeferred<Boolean>()
                                    pendingAnswer = answer
                                    pendingCode = peer.sas
                                    try {
                                        // Receiving waits here for the user's answer to the code
                                        // dialog, and the finally block clears the dialog state
                                        // however the wait ends.
                                        answer.await()
                                    } finally {
                                        pendingAnswer = null
                                        pendingCode = null
                                    }
                                },
                            )) {
                                is SyncResult.Synced -> currentOnReceived(res)
                                is SyncResult.Failed -> failure = res.reason
                            }
                        } catch (e: Exception) {
                            // Any exception from receive becomes a broken-sync failure, and
                            // working is reset in the finally block.
                            failure = SyncFailure.BROKEN
                        } finally {
                            working = false
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrowing cancellation lets the effect stop when availability is lost or
                    // the screen is left.
                    throw e
                } catch (e: Exception) {
                    // Advertising failed; start again after a pause.
                }
                // Waits two seconds between advertising rounds, whether the last round returned
                // normally or failed.
                delay(2000)
            }
        }
    }

    StatusPanel {
        val blocker = unavailable
        if (blocker != null) {
            BlockerContent(blocker, forComputer = false, onFixed = fixed)
        } else if (working) {
            Working(stringResource(Res.string.sync_syncing))
        } else {
            Working(stringResource(Res.string.sync_phone_waiting))
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(
                    Res.string.receive_phone_hint, stringResource(
                        Res.string.settings_title
                    ), stringResource(
                        Res.string.settings_sync_computer
                    ), stringResource(
                        Res.string.sync_now
                    ), stringResource(
                        Res.string.sync_pair_new
                    )
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Unlike the search screen, the failure is shown whatever the working state is, but it is
        // cleared at the start of each transfer.
        val f = failure
        if (f != null) {
            Spacer(Modifier.height(16.dp))
            Problem(failureText(f, forComputer = false))
        }
    }
    // In this flow the code dialog is opened with new = false, and the answer goes back to the
    // receive call through the pending deferred.
    pendingCode?.let { code ->
        CodeDialog(code, new = false, onConfirm = { ok -> pendingAnswer?.complete(ok) })
    }
}
