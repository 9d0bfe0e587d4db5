/*
 * Runs the computer side of Bluetooth auto-sync. While the switch is on, a loop keeps a
 * BluetoothWatcher alive as long as anything is paired, and tells it which ids to put on the air
 * and which to watch for. A sighting either starts a connection to a device asking for a sync, or
 * starts an offer that serves a link and waits for the other device to connect. Vault changes, the
 * screen state and unlocking feed back into those ids and into offers. The syncing mutex and the
 * shared manual mutex keep sessions from overlapping, and offeringNow keeps the ids off the air
 * while an offer serves.
 */
package com.syrenex.sync

import com.syrenex.sys.epochMillis
import com.syrenex.sys.ioDispatcher
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Auto-sync on the computer's side: watches over Bluetooth for the paired
 * devices, syncs with the ones that ask for it, and offers a sync to the ones
 * near by or not heard lately.
 */
class ComputerAutoSync(
    private val bluetooth: BleHelperStarter,
    internal val vault: SyncVault,
    private val unlocked: StateFlow<Boolean>,
    internal val pairings: PairingStore,
    internal val state: AutoSyncState,
    internal val inbox: SyncInbox,
    private val enabled: StateFlow<Boolean>,
    internal val scope: CoroutineScope,
    private val manual: Mutex,
    internal val log: (String) -> Unit = {},
    private val screenOpen: StateFlow<Boolean> = MutableStateFlow(false),
    internal val kind: DeviceKind = DeviceKind.COMPUTER,
    // How many ids go on the air at once, until the helper shows it fits fewer.
    private val maxSent: Int = AutoSyncIds.MAX_SENT,
    private val watchedHours: (Long) -> LongRange = SyncBeacons::around,
    // Keeps the device awake while a sync or an offer runs.
    private val awake: Awake = Awake.NONE,
    // Told when a sync or the inbox merged changes into the vault.
    private val merged: () -> Unit = {},
) {
    // Held for the length of one sync session.
    internal val syncing = Mutex()

    // idsLock guards toldSend, toldWatch, fitting and fittingFor. seenLock guards lastSeen, which
    // sightings write and offerToUnheard reads from other coroutines.
    private val idsLock = Any()
    private val seenLock = Any()

    // Set by run() and cleared in its finally, so readers copy it to a local before use.
    @Volatile
    private var watcher: BluetoothWatcher? = null
    // Written only by the enabled collector, so starting and cancelling the loop happen in one
    // place.
    internal var running: Job? = null

    // When each pairing was last heard.
    private val lastSeen = HashMap<String, Long>()

    // What was last put on the air and watched for, with the watcher it was told to.
    private var toldSend: Pair<BluetoothWatcher, Set<UUID>>? = null
    // Keyed by the watcher, so a new watcher is always told again even when the id sets match;
    // clearing toldSend forces the send list to go out again.
    private var toldWatch: Pair<BluetoothWatcher, Set<UUID>>? = null

    // Guards offeredAt and the check-then-launch of offering, so two offers cannot start together.
    private val offerLock = Any()

    // When each pairing was last offered a sync.
    private val offeredAt = HashMap<String, Long>()

    // Read without offerLock by nothing but isActive checks, hence volatile.
    @Volatile
    internal var offering: Job? = null

    // How many ids fit on the air, for the watcher and slot it was found for.
    private var fitting = maxSent
    // When the watcher or the beacon slot changes, fitting goes back to maxSent. With maxSent 2
    // and a helper that reports 1, one id is sent until the slot changes, and then 2 are tried
    // again.
    private var fittingFor: Pair<BluetoothWatcher, Long>? = null

    // Each call launches another four collectors.
    fun start() {
        scope.launch { vault.localChanges.drop(1).collect(PairingIdsRefresh(this@ComputerAutoSync)) }
        scope.launch { screenOpen.drop(1).collect(SyncScreenListener(this@ComputerAutoSync)) }
        scope.launch { unlocked.collect(SyncOpenCollector(this@ComputerAutoSync)) }
        scope.launch { enabled.collect(RunningCollector(this@ComputerAutoSync)) }
    }

    /**
     * Merges into the vault what the phones left in the inbox.
     */
    internal fun mergeInbox() {
        if (inbox.isEmpty()) return
        val changed = try {
            // A merge that throws counts as nothing changed.
            mergeHeld(vault, inbox, state, pairings.pairings().map { it.id })
        } catch (e: Throwable) {
            false
        }
        log("merged what the phone left: changed=$changed")
        // Only a real change tells listeners, refreshes the ids (pending state may differ now) and
        // schedules an offer.
        if (changed) {
            try {
                merged()
            } catch (e: Throwable) {
            }
            updateIds()
            offerSoon()
        }
    }

    /**
     * Keeps a watcher running while anything is paired, and starts the helper
     * again when its ids stay off the air for too long.
     */
    internal suspend fun run() {
        while (scope.isActive) {
            // Pairings are read off the main dispatcher because the store may block.
            val devices = withContext(ioDispatcher) { pairings.pairings() }
            if (devices.isEmpty()) {
                // Nothing paired yet: look again later.
                delay(10_000)
                continue
            }
            // A fresh watcher each time round; the old one was stopped in the finally below.
            val scanner = withContext(ioDispatcher) { BluetoothWatcher.start(bluetooth) }
            watcher = scanner
            log("watching for ${devices.size} device(s), waiting for ${devices.count { it.waits }}")
            var listener: Job? = null
            var sender: Job? = null
            try {
                // Pairs each id with its waits flag, so a change in either is noticed below.
                var watchedIds = devices.map { it.id to it.waits }
                updateIds()
                listener = scope.launch { listenForSightings(scanner, this@ComputerAutoSync) }
                // watchBeacon reports how many ids actually fit; fewerFit lowers the limit for
                // this watcher.
                sender = scope.launch(block = watchBeacon(scanner, this))
                // Since when the ids have been missing from the air, 0 while they are on it.
                var offSince = 0L
                // Checks every 15 s while the watcher lives.
                while (scanner.alive) {
                    delay(15_000)
                    val now = withContext(ioDispatcher) {
                        pairings.pairings().map { it.id to it.waits }
                    }
                    if (now != watchedIds) {
                        watchedIds = now
                        // Drops sync state of pairings no longer present; an empty list ends this
                        // watcher.
                        state.keepOnly(now.map { it.first })
                        if (now.isEmpty()) break
                    }
                    val beacon = scanner.beacon.value
                    // Ids count as missing only when they should be sent and the radio is on.
                    // After 60 s missing the loop breaks, the finally stops the watcher, and a new
                    // one starts after CONNECT_AGAIN_MILLIS.
                    if (!quiet() && !BluetoothWatcher.allOn(beacon) && !BluetoothWatcher.radioOff(beacon)) {
                        val at = epochMillis()
                        if (offSince == 0L) offSince = at
                        if (at - offSince >= STUCK_MILLIS) {
                            log("ids not on the air for ${(at - offSince) / 1000} s: the helper again")
                            break
                        }
                        // Clears toldSend so the updateIds below sends the same list again.
                        sendAgain()
                    } else {
                        offSince = 0L
                    }
                    updateIds()
                    offerToUnheard()
                }
            } finally {
                // Runs on cancellation too, when the switch turns off: background jobs end and
                // watcher is cleared before stop, so updateIds does nothing meanwhile.
                listener?.cancel()
                sender?.cancel()
                watcher = null
                withContext(NonCancellable + ioDispatcher) { closeWatcher(scanner) }
            }
            delay(CONNECT_AGAIN_MILLIS)
        }
    }

    /**
     * Tells the watcher which ids to send and which to watch for, when that
     * changed since it was last told.
     */
    internal fun updateIds() {
        synchronized(idsLock) {
            val w = watcher
            if (w != null) {
                val now = epochMillis()
                val key = w to SyncBeacons.slotAt(now)
                // A new watcher or slot resets the learned limit.
                if (key != fittingFor) {
                    fittingFor = key
                    fitting = maxSent
                }
                // The ids are built from the pairings and state callbacks, capped at fitting ids
                // to send.
                val ids = AutoSyncIds.of(
                    pairings.pairings(),
                    state::flip,
                    now,
                    ::pending,
                    state::lastSync,
                    fitting,
                    watchedHours,
                )
                // While quiet, an empty list is told, which takes the ids off the air.
                val sent = if (quiet()) emptyList() else ids.send
                val send = w to sent.toSet()
                // toldSend changes only on success, so a failed send is tried again on the next
                // call.
                if (send != toldSend && w.sendIds(sent).isSuccess) {
                    toldSend = send
                }
                val watch = w to ids.watch.toSet()
                if (watch != toldWatch && w.watch(ids.watch).isSuccess) {
                    toldWatch = watch
                }
            }
        }
    }

    private fun sendAgain() {
        synchronized(idsLock) { toldSend = null }
    }

    /** The helper fits only [n] ids on the air at once. */
    internal fun fewerFit(w: BluetoothWatcher, n: Int) {
        // The identity check ignores reports from an older watcher, and only a lower count is
        // taken; updateIds runs under the same lock, which is reentrant.
        synchronized(idsLock) {
            if (fittingFor?.first === w && n < fitting) {
                fitting = n
                log("only $n id(s) stay on the air at once")
                updateIds()
            }
        }
    }

    /**
     * Nothing on the air while the screen is open or while a sync is being
     * offered.
     */
    private fun quiet(): Boolean {
        return screenOpen.value || offeringNow
    }

    /** Whether the pairing has changes to sync and may be tried now. */
    internal fun pending(pairingId: String): Boolean {
        // Both must hold: dirty changes and the state allowing a try now.
        return state.dirty(pairingId) && state.mayTry(pairingId)
    }

    internal fun onSighting(sighting: BluetoothWatcher.Sighting) {
        val now = epochMillis()
        when (val seen = AutoSyncIds.seen(sighting.id, pairings.pairings(), now, watchedHours)) {
            is AutoSyncIds.Seen.Offering -> {
                val id = seen.pairing.id
                // appeared is true on a first sighting or after a gap over 60 s: last heard 90 s
                // ago gives true, 20 s ago gives false.
                val appeared = synchronized(seenLock) {
                    val before = lastSeen[id]
                    lastSeen[id] = now
                    before == null || now - before > APPEARED_MILLIS
                }
                // lastSeen is updated before this check, so presence stays current even while
                // busy.
                if (syncing.isLocked || manual.isLocked) return
                if (!state.computerShouldSync(id, seen.flip, appeared)) return
                // syncWith takes the lock again with tryLock, since the isLocked check above can
                // be overtaken.
                scope.launch { syncWith(seen.pairing, sighting, seen.flip) }
            }
            is AutoSyncIds.Seen.Near -> {
                synchronized(seenLock) { lastSeen[seen.pairing.id] = now }
                // Near devices get an offer instead; the state decides whether the phone side
                // should sync.
                startOffer(seen.pairing, seen.flip) { state.phoneShouldSync(seen.pairing.id, seen.flip) }
            }
            null -> Unit
        }
    }

    /**
     * Starts an offer unless the screen is open, a sync runs, or an offer is
     * already running.
     */
    private fun startOffer(pairing: Pairing, flip: Boolean?, should: () -> Boolean) {
        // offerToUnheard calls this while already holding offerLock, which the reentrant monitor
        // allows.
        synchronized(offerLock) {
            if (screenOpen.value || syncing.isLocked || manual.isLocked) return
            if (offering?.isActive == true) return
            // should() runs last, so its side effects happen only when an offer is about to
            // launch.
            if (!should()) return
            offering = scope.launch { offer(pairing, flip) }
        }
    }

    /** Offers to the computers not heard lately, once things have settled. */
    internal fun offerSoon() {
        scope.launch {
            // Waits so a burst of changes leads to offers after things settle.
            delay(SETTLE_MILLIS)
            offerToUnheard()
        }
    }

    /**
     * Offers a sync to a computer not heard lately, if there is one
     * [AutoSyncIds.unheard] picks.
     */
    private fun offerToUnheard() {
        // Without a watcher there is nothing to offer through.
        if (watcher == null) return
        synchronized(offerLock) {
            val now = epochMillis()
            // A snapshot, so unheard reads presence without holding seenLock.
            val presence = synchronized(seenLock) { HashMap(lastSeen) }
            val vanished = AutoSyncIds.unheard(pairings.pairings(), now, ::pending, presence::get, offeredAt::get)
            if (vanished != null) {
                startOffer(vanished, null) {
                    // Records the offer time only when the offer launches, for the next unheard
                    // pick.
                    offeredAt[vanished.id] = now
                    true
                }
            }
        }
    }

    private suspend fun offer(pairing: Pairing, flip: Boolean?) {
        // The beacon id is built from the pairing, the flip sent and the current slot.
        val sent = state.flip(pairing.id)
        val own = SyncBeacons.phone(pairing, sent, SyncBeacons.slotAt(epochMillis()))
        log(
            if (flip != null) "computer near (flip=$flip): offering a sync"
            else "offering a sync to a computer not heard lately"
        )
        // Makes quiet() true, so the updateIds below takes the ids off the air.
        offeringNow = true
        val stop = awake.begin()
        try {
            updateIds()
            // Let the ids go off the air before serving.
            delay(QUIET_MILLIS)
            val link = try {
                withTimeoutOrNull(OFFER_MILLIS) { BluetoothHelperLink.serve(bluetooth, ids = listOf(own)) }
            } catch (cancelled: CancellationException) {
                // Cancellation passes through so turning the switch off ends the offer; other
                // errors count as no link.
                throw cancelled
            } catch (e: Exception) {
                log("offer: $e")
                null
            }
            if (link == null) {
                log("no computer came")
                // Backs off 30 s before this pairing is tried again.
                state.failed(pairing.id, AutoSyncState.RETRY_SOON_MILLIS)
                return
            }
            link.use {
                // Suspends while a syncWith holds the lock, so sessions never overlap.
                syncing.withLock {
                    log("the computer connected, packets of ${link.packetSize}")
                    // Captured before the exchange so after() can tell whether the vault changed
                    // locally.
                    val seen = vault.localChanges.value
                    val result = try {
                        withTimeoutOrNull(SESSION_MILLIS) {
                            serveComputerResult(link, this@ComputerAutoSync, pairing, sent)
                        } ?: SyncResult.Failed(SyncFailure.BROKEN)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (e: Exception) {
                        log("serve: $e")
                        SyncResult.Failed(SyncFailure.BROKEN)
                    }
                    after(pairing, result, flip, seen, sent)
                }
            }
        } finally {
            // Runs on every exit, so the ids come back on the air after failure or cancellation.
            offeringNow = false
            updateIds()
            stop()
        }
    }

    // True while an offer runs: the ids stay off the air meanwhile.
    @Volatile
    private var offeringNow = false

    // The peer's flip from the result wins; otherwise the flip seen on the air is kept.
    private fun after(pairing: Pairing, result: SyncResult, flip: Boolean?, before: Long, sentFlip: Boolean) {
        when (result) {
            is SyncResult.Synced -> {
                log("synced: here=${result.changedHere} there=${result.changedThere} held=${result.held} flip=${result.peerFlip}")
                val there = result.peerFlip ?: flip
                // The vault counts as changed when localChanges moved during the session.
                val anything = vault.localChanges.value != before
                state.synced(pairing.id, there, anything, sentFlip)
                if (result.changedHere) {
                    // A change here marks the other pairings as having something to sync.
                    state.changedHere(pairings.pairings().map { it.id }, pairing.id)
                    // Listeners hear of the merge only while the vault is unlocked.
                    if (unlocked.value) {
                        try {
                            merged()
                        } catch (e: Throwable) {
                        }
                    }
                    offerSoon()
                }
            }
            is SyncResult.Failed -> {
                log("sync failed: ${result.reason}")
                state.failed(pairing.id, AutoSyncState.waitAfter(result.reason))
            }
        }
        // Sync state changed either way, so the ids are rebuilt.
        updateIds()
    }

    /**
     * Connects to the device that was heard asking for a sync and syncs with it.
     */
    private suspend fun syncWith(pairing: Pairing, sighting: BluetoothWatcher.Sighting, flip: Boolean) {
        // A busy session drops this sighting; a later one can start a sync.
        if (!syncing.tryLock()) return
        val stop = awake.begin()
        try {
            // A return here still unlocks and ends the wake hold through the finally.
            val watch = watcher ?: return
            log("the other device wants to sync (flip=$flip, rssi=${sighting.rssi})")
            val sent = state.flip(pairing.id)
            val before = vault.localChanges.value
            val result = try {
                withTimeoutOrNull(SESSION_MILLIS) {
                    SyncWithResult(watch, sighting, this@ComputerAutoSync, pairing, sent)(this)
                } ?: SyncResult.Failed(SyncFailure.BROKEN)
            } catch (e: NotConnected) {
                log("connect: ${e.message}")
                state.failed(pairing.id, CONNECT_AGAIN_MILLIS)
                updateIds()
                return
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                log("connect: $e")
                SyncResult.Failed(SyncFailure.BROKEN)
            }
            after(pairing, result, flip, before, sent)
        } finally {
            syncing.unlock()
            stop()
        }
    }

    /**
     * The auto-sync switch, stored as text and on by default, and each
     * pairing's last sync.
     */
    class Switch(
        private val stored: () -> String?,
        private val store: (String) -> Unit,
        private val state: AutoSyncState,
    ) : AutoSyncSwitch {
        /**
         * Only the text true or false is read; null or anything else leaves the switch on.
         */
        private val flow = MutableStateFlow(stored()?.toBooleanStrictOrNull() ?: true)
        override val enabled: StateFlow<Boolean> = flow.asStateFlow()

        override fun set(enabled: Boolean) {
            // Stored before the flow changes, so collectors see a value already saved.
            store(enabled.toString())
            flow.value = enabled
        }

        override fun lastSync(pairingId: String): Long = state.lastSync(pairingId)

        override fun recordSync(result: SyncResult.Synced) {
            // A result without a pairing id has nothing to be recorded against.
            if (result.pairingId.isEmpty()) return
            // Records only the peer's flip for that pairing.
            state.synced(result.pairingId, result.peerFlip)
        }

        override fun flip(pairingId: String): Boolean = state.flip(pairingId)
    }

    internal class NotConnected(message: String) : IOException(message)

    internal companion object {
        /**
         * How long a gap must last for a sighting to count as appearing again.
         */
        const val APPEARED_MILLIS = 60_000L
        /**
         * Upper bound for one exchange; past it the session counts as broken.
         */
        const val SESSION_MILLIS = 180_000L
        const val CONNECT_AGAIN_MILLIS = 5_000L
        /**
         * How long an offer serves before giving up.
         */
        const val OFFER_MILLIS = 60_000L

        // How long the ids get to go off the air before an offer serves.
        const val QUIET_MILLIS = 500L
        const val ABORTED_FOR_MILLIS = 2_000L

        // How long the ids may stay off the air before the helper starts again.
        const val STUCK_MILLIS = 60_000L
        /**
         * Delay before offering after a change.
         */
        const val SETTLE_MILLIS = 3_000L
    }
}
