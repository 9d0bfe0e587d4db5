/*
 * Tracks, for each pairing, whether a sync is due, and persists this bookkeeping as one JSON list
 * of entries in a single file. The map of entries is read from the file on first use and then kept
 * in memory. Every method that changes state updates the map and writes the whole list back. The
 * phone and computer checks compare the other side's reported flip with the one recorded at the
 * last sync, and also weigh the pending-change mark, the retry wait set by failed and the
 * cool-down after synced.
 */
package com.syrenex.sync

import com.syrenex.sys.DataFile
import com.syrenex.sys.epochMillis
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Per-pairing sync bookkeeping, kept in memory and persisted to [file].
 *
 * Each pairing gets a small note: a flip switch that turns when the vault changes here,
 * the flip value the other side reported at the last sync, and timing for cool-down and retries.
 * Both sides compare the other's flip with the last one they recorded to tell whether a sync is needed.
 */
class AutoSyncState(
    private val file: DataFile,
    // Source of the current time in epoch milliseconds.
    private val clock: () -> Long = { epochMillis() },
) {
    /** What we know about one pairing. */
    @Serializable
    private data class Entry(
        val id: String,
        // Our flip switch. It turns once when the vault changes and no change is pending yet.
        val flip: Boolean = false,
        // True while a change made here has not been synced yet.
        val dirty: Boolean = false,
        // The other side's flip as recorded at the last sync. null if none was recorded.
        val peerFlip: Boolean? = null,
        // When we last synced it. 0 means never.
        val lastSync: Long = 0,
        // No new try before this moment. 0 means we may try now.
        val retryAt: Long = 0,
    )

    // Every public method holds this lock, so loading, changing and saving the shared map never
    // interleave between threads.
    private val lock = Any()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val serializer = ListSerializer(Entry.serializer())
    // Stays null until the first load, then holds the only in-memory copy that later saves write
    // out.
    private var entries: MutableMap<String, Entry>? = null

    // PHONE: is there a reason to sync with the computer now?
    fun phoneShouldSync(pairingId: String, computerFlip: Boolean): Boolean = synchronized(lock) {
        val e = entry(pairingId)
        val now = clock()
        if (now < e.retryAt) return@synchronized false       // Not now.
        // A stored peerFlip of null never equals the reported Boolean, so a pairing with no
        // recorded sync always asks for one once any retry wait has passed.
        if (computerFlip != e.peerFlip || e.dirty) return@synchronized true
        // Nothing has changed on either side: still sync once the safety interval has passed,
        // unless we synced only a moment ago.
        !justSynced(e, now) && now - e.lastSync > PHONE_SAFETY_MILLIS
    }

    // COMPUTER: is there a reason to sync with the phone now?
    fun computerShouldSync(pairingId: String, phoneFlip: Boolean, newlyAppeared: Boolean): Boolean = synchronized(lock) {
        val e = entry(pairingId)
        val now = clock()
        if (now < e.retryAt) return@synchronized false       // Not now.
        // Same rule as the phone check, but the computer has no safety interval and otherwise
        // syncs only when the phone has newly appeared.
        if (phoneFlip != e.peerFlip || e.dirty) return@synchronized true
        // Nothing has changed on either side. But a phone that has just appeared gets one sync,
        // unless we synced only a moment ago.
        newlyAppeared && !justSynced(e, now)
    }

    fun flip(pairingId: String): Boolean = synchronized(lock) { entry(pairingId).flip }

    fun dirty(pairingId: String): Boolean = synchronized(lock) { entry(pairingId).dirty }

    fun lastSync(pairingId: String): Long = synchronized(lock) { entry(pairingId).lastSync }

    /**
     * Something changed here: flip the switch of every pairing except [except] that is not
     * already marked as changed, and mark it as changed.
     *
     * Only ONE flip per pairing until the next sync, however many changes there were.
     */
    fun changedHere(pairingIds: List<String>, except: String? = null) = synchronized(lock) {
        var changed = false
        for (id in pairingIds) {
            if (id == except) continue
            val e = entry(id)
            if (e.dirty) continue
            // Because dirty is now set, further changes skip this pairing until synced clears it,
            // so the flip turns only once per sync.
            put(e.copy(flip = !e.flip, dirty = true))
            changed = true
        }
        // The file is written only when some entry actually changed.
        if (changed) save()
    }

    /**
     * We synced just now. [peerFlip] is the other side's flip after this sync; it is recorded
     * along with the time, and any retry wait is cleared.
     *
     * [changedSince] — the vault changed here in the meantime, so the pairing stays marked as
     * changed and the switch is flipped again: from [sentFlip] if given, otherwise from our
     * previous flip.
     */
    fun synced(pairingId: String, peerFlip: Boolean?, changedSince: Boolean = false, sentFlip: Boolean? = null) =
        synchronized(lock) {
            val e = entry(pairingId)
            val done = e.copy(dirty = false, peerFlip = peerFlip, lastSync = clock(), retryAt = 0)
            // With changedSince, the new flip is taken from sentFlip when one is given: a sentFlip
            // of true gives false. Otherwise it is the negation of the flip stored before this
            // call.
            put(if (changedSince) done.copy(flip = sentFlip?.not() ?: !e.flip, dirty = true) else done)
            save()
        }

    /**
     * A sync attempt failed: no new try for this pairing before [waitMillis] from now.
     */
    fun failed(pairingId: String, waitMillis: Long) = synchronized(lock) {
        // For example, at clock 1,000 with a wait of 30,000, retryAt becomes 31,000, and the
        // should-sync checks and mayTry refuse until then.
        put(entry(pairingId).copy(retryAt = clock() + waitMillis))
        save()
    }

    /**
     * May I try this pairing again now?
     */
    fun mayTry(pairingId: String): Boolean = synchronized(lock) { clock() >= entry(pairingId).retryAt }

    /**
     * Forget the pairings that are not in [pairingIds].
     *
     * They are removed from the MEMORY AS WELL: were they left there, the next [save] — which
     * could come from any other pairing — would write them back into the file.
     */
    fun keepOnly(pairingIds: Collection<String>) = synchronized(lock) {
        // retainAll returns true only when something was removed, so nothing is saved if every
        // stored pairing is still wanted.
        if (load().keys.retainAll(pairingIds.toSet())) save()
    }

    // An unknown id yields a default entry that is not added to the map, so nothing is stored
    // until put is called.
    private fun entry(id: String): Entry = load()[id] ?: Entry(id = id)

    // A lastSync of 0 means never synced, so it never counts as recent. For example, with lastSync
    // at 1,000 and now at 5,000, the gap of 4,000 is below 10,000, so this returns true.
    private fun justSynced(e: Entry, now: Long): Boolean = e.lastSync > 0 && now - e.lastSync < COOL_DOWN_MILLIS

    private fun put(entry: Entry) { load()[entry.id] = entry }

    // The file is read only on the first call. Later calls return the cached map, even when the
    // read failed and left it empty.
    private fun load(): MutableMap<String, Entry> = entries ?: run {
        val list = try {
            if (file.exists()) json.decodeFromString(serializer, file.readText()) else emptyList()
        } catch (e: Throwable) {
            // A missing or unreadable state file counts as empty.
            emptyList()
        }
        // The LinkedHashMap keeps entries in file order, so saves write them back in a stable
        // order.
        list.associateByTo(LinkedHashMap()) { it.id }.also { entries = it }
    }

    private fun save() {
        val list = load()
        try {
            file.createParent()
            // The whole list is written in one replace, not entry by entry.
            file.replaceAtomically(json.encodeToString(serializer, list.values.toList()).encodeToByteArray())
        } catch (e: Throwable) {
            // A failed save is ignored; the state stays in memory.
        }
    }

    companion object {
        const val FILE_NAME = "sync-state.json"
        // The longest the phone goes without syncing while nothing seems to have changed.
        const val PHONE_SAFETY_MILLIS = 60L * 60 * 1000
        // Right after a sync, no reason short of a change starts another one.
        const val COOL_DOWN_MILLIS = 10L * 1000
        // Wait after a failure that is not expected to go away soon.
        const val RETRY_LATER_MILLIS = 30L * 60 * 1000
        // Wait after any other failure.
        const val RETRY_SOON_MILLIS = 30L * 1000

        /**
         * How long to wait after a failed sync, depending on the reason: failures that lie in
         * the pairing itself wait [RETRY_LATER_MILLIS], anything else [RETRY_SOON_MILLIS].
         */
        fun waitAfter(reason: SyncFailure): Long = when (reason) {
            // These four reasons get the long wait. Every other SyncFailure value falls to the
            // short one.
            SyncFailure.OTHER_VAULT,
            SyncFailure.UPDATE_NEEDED,
            SyncFailure.NOT_PAIRED,
            SyncFailure.UNREADABLE -> RETRY_LATER_MILLIS
            else -> RETRY_SOON_MILLIS
        }
    }
}
