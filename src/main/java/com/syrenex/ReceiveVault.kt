/*
 * Lets a vault be received over sync in two ways: on demand, by searching for a phone, or
 * passively, by advertising and waiting for a computer to connect. Both screens poll the
 * platform's blocker every 1.5 seconds and show its fix content instead of the sync controls while
 * one is present. Both use the same handshake for pairing codes: the sync coroutine stores the
 * code and a CompletableDeferred in state, the dialog completes it with the user's answer, and the
 * coroutine resumes. Both snapshot the stored pairing ids first, so a failed attempt can remove
 * the pairings it added.
 *
 * receiveFromComputerSync runs one phone-side session in which the computer connects and the
 * phone serves it, bridging the coroutine to Compose state. busy stays raised for the whole wait.
 * A synced result clears failure and is forwarded, while a failure forgets the pairings added
 * since the snapshot and records the reason.
 */
package com.syrenex

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.action_unlock
import com.syrenex.res.cancel
import com.syrenex.res.label_master_password
import com.syrenex.res.lock_wrong_password
import com.syrenex.res.onboarding_receive_body
import com.syrenex.res.onboarding_receive_title
import com.syrenex.res.onboarding_receive_unlock_body
import com.syrenex.res.onboarding_receive_unlock_title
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
import com.syrenex.sync.ComputerSync
import com.syrenex.sync.DeviceKind
import com.syrenex.sync.DeviceSearch
import com.syrenex.sync.PairingStore
import com.syrenex.sync.PhoneNotFound
import com.syrenex.sync.PhoneSync
import com.syrenex.sync.SyncBlocker
import com.syrenex.sync.SyncFailure
import com.syrenex.sync.SyncLink
import com.syrenex.sync.SyncPlatform
import com.syrenex.sync.SyncResult
import com.syrenex.sync.SyncServer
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
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.stringResource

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
    // Captured on the IO dispatcher before serving, so a failed sync can pass it back to
    // afterFailure. busy rises after it, where the finally below lowers it again.
    val before = withContext(ioDispatcher) { receiveFromComputerBefore(sync) }
    busy.value = true
    val result = try {
        // The deadline keeps the wait from lasting forever when nobody connects.
        withTimeoutOrNull(180_000) {
            SyncServer(
                link, vault, sync.pairings, sync.deviceName, receive = true, kind = sync.kind,
                flip = { pairingId -> sync.auto?.flip(pairingId) },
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
            withContext(ioDispatcher) { receiveFromComputerForget(sync, before) }
            failure.value = result.reason
        }
    }
}

/**
 * Drops every pairing whose id is not in [before]. Failures of the store
 * are ignored.
 */
internal fun forgetAddedSince(store: PairingStore, before: Set<String>) {
    // Example: before = {a, b} and the store now holds a, b and c, so only c is removed.
    runCatching {
        store.pairings().filter { it.id !in before }
            .forEach { store.remove(it.id) }
    }
}

/** The ids of every stored pairing, or none if the store cannot be read. */
internal fun ids(store: PairingStore): Set<String> =
    runCatching { store.pairings().map { it.id }.toSet() }.getOrDefault(emptySet())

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
    val finding = remember { mutableStateOf(Finding.IDLE) }
    var problem by remember { mutableStateOf<ReceiveProblem?>(null) }
    var job by remember { mutableStateOf<Job?>(null) }
    val pendingCode = remember { mutableStateOf<String?>(null) }
    // This is non-null only while a code is waiting for the user. The dialog completes it, and
    // that resumes the suspended pairing.
    val pendingAnswer = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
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
    PollBlocker(sync) { unavailable = it }
    // Keep the screen awake only while syncing is possible.
    if (unavailable == null) sync.KeepScreenOn()

    fun find() {
        // A second tap while a lookup runs would start a second, parallel
        // one.
        if (job?.isActive == true) return
        problem = null
        job = scope.launch {
            finding.value = Finding.LOOKING
            // Snapshot of the known pairings, so a failed find can drop
            // whatever it added.
            val before = withContext(ioDispatcher) { receiveBySearchBefore(sync) }
            try {
                var result: SyncResult? = null
                // The timeout keeps a stalled search from blocking the
                // screen forever.
                try {
                    // 180_000 ms is three minutes. When it runs out, the search is treated as a
                    // broken sync, not as a cancellation.
                    result = withTimeout(180_000) {
                        receiveBySearchResult(search, vault, sync, finding, pendingCode, pendingAnswer)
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
                        withContext(ioDispatcher) { receiveBySearchForget(sync, before) }
                        // The cleanup runs before the problem is set, so the error appears only
                        // after the store has been trimmed back to the snapshot.
                        problem = ReceiveProblem.Failed(r.reason)
                    }
                    null -> Unit
                }
            } finally {
                finding.value = Finding.IDLE
            }
        }
    }

    StatusPanel {
        val blocker = unavailable
        if (blocker != null) {
            // A current blocker takes priority over both progress and the idle prompt.
            BlockerContent(blocker, forComputer, fixed)
        } else if (finding.value != Finding.IDLE) {
            Working(
                stringResource(
                    if (finding.value == Finding.LOOKING) Res.string.sync_looking else Res.string.sync_syncing,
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
        if (finding.value == Finding.IDLE) {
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
    pendingCode.value?.let { code ->
        CodeDialog(code, new = true, onConfirm = { ok -> pendingAnswer.value?.complete(ok) })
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
    
    val currentOnReceived = rememberUpdatedState(onReceived)
    var unavailable by remember { mutableStateOf(sync.blocker()) }
    val working = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<SyncFailure?>(null) }
    val pendingCode = remember { mutableStateOf<String?>(null) }
    val pendingAnswer = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    
    // Here the fix callback only re-reads the blocker. Any earlier failure stays visible until the
    // next transfer starts.
    val fixed = sync.rememberFix(
        remember(sync) {
            {
                unavailable = sync.blocker()
            }
        },
    )

    PollBlocker(sync) { unavailable = it }

    if (unavailable == null) {
        sync.KeepScreenOn()
        // This effect is inside the availability check. When a blocker appears, it leaves
        // composition and is cancelled, which stops advertising until sync becomes available
        // again.
        LaunchedEffect(sync) {
            keepAdvertising(sync) {
                // Clearing the failure at the start of each transfer stops a previous
                // error from showing next to new progress.
                failure.value = null
                receiveFromComputerSync(it, sync, vault, working, pendingCode, pendingAnswer, failure, currentOnReceived)
            }
        }
    }

    StatusPanel {
        val blocker = unavailable
        if (blocker != null) {
            BlockerContent(blocker, forComputer = false, onFixed = fixed)
        } else if (working.value) {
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
        val f = failure.value
        if (f != null) {
            Spacer(Modifier.height(16.dp))
            Problem(failureText(f, forComputer = false))
        }
    }
    // In this flow the code dialog is opened with new = false, and the answer goes back to the
    // receive call through the pending deferred.
    pendingCode.value?.let { code ->
        CodeDialog(code, new = false, onConfirm = { ok -> pendingAnswer.value?.complete(ok) })
    }
}

/**
 * Onboarding's way to receive the whole vault from a device that holds it: reach the other device
 * (CONNECT), unlock what came with its master password (UNLOCK), then hand over to the
 * quick-unlock prompt (QUICK) through [onUnlocked]. [stepTitle] draws each stage's title.
 */
@Composable
fun ReceiveVaultSteps(stepTitle: @Composable (title: String, body: String) -> Unit, onUnlocked: () -> Unit) {
    val sync = LocalPlatform.current.sync ?: return
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    var stage by remember { mutableStateOf(ReceiveStage.CONNECT) }
    var password by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    when (stage) {
        ReceiveStage.CONNECT -> {
            stepTitle(stringResource(Res.string.onboarding_receive_title), stringResource(Res.string.onboarding_receive_body))
            val received: (SyncResult.Synced) -> Unit = { stage = ReceiveStage.UNLOCK }
            when (sync) {
                is ComputerSync -> ReceiveBySearch(sync, sync, received)
                is PhoneSync -> ReceiveFromComputer(sync, received)
            }
        }
        ReceiveStage.UNLOCK -> {
            stepTitle(stringResource(Res.string.onboarding_receive_unlock_title), stringResource(Res.string.onboarding_receive_unlock_body))
            SlimOutlinedField(
                value = password,
                onValueChange = { password = it; wrong = false },
                label = stringResource(Res.string.label_master_password),
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                isError = wrong,
            )
            if (wrong) Problem(stringResource(Res.string.lock_wrong_password))
            Spacer(Modifier.height(16.dp))
            PressScaleButton(
                onClick = {
                    scope.launch {
                        if (withContext(ioDispatcher) { repository.unlock(password) }) {
                            password = ""
                            stage = ReceiveStage.QUICK
                            onUnlocked()
                        } else {
                            wrong = true
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(Res.string.action_unlock)) }
        }
        ReceiveStage.QUICK -> Unit
    }
}
