/*
 * Decides which beacon ids auto-sync advertises and scans for, and maps a heard id back to its
 * pairing. Pairings are split on waits. Those that don't wait are offered: up to MAX_SENT of them
 * get a computer beacon for the current slot, and their phone beacons are watched. Waiting
 * pairings only have their computer beacons watched. unheard picks one waiting, pending pairing to
 * hunt for, skipping any heard within HEARD_MILLIS or offered within QUIET_OFFER_MILLIS. seen
 * mirrors the split in of over the same hour span, so every id that of arms the scan for can be
 * recognized.
 */
package com.syrenex.sync

import java.util.UUID

/**
 * Which beacon ids auto-sync sends and listens for. Pure, so tests can run it without a radio.
 */
object AutoSyncIds {

    /** Most vaults offered on the air at once. */
    const val MAX_SENT = 2

    /** A pairing heard within this long is not hunted for. */
    const val HEARD_MILLIS = 90_000L

    /** A pairing offered within this long is not offered again. */
    const val QUIET_OFFER_MILLIS = 10 * 60_000L

    /** The beacon ids to advertise and to scan for. */
    class Ids(
        /** Beacon ids of the pairings put on the air, at most [MAX_SENT]. */
        val send: List<UUID>,
        /** Beacon ids scanned for, across every watched hour. */
        val watch: List<UUID>,
    )

    fun of(
        paired: List<Pairing>,
        /** Which of a pairing's two beacon ids is ours. */
        flip: (String) -> Boolean,
        now: Long,
        /** Pairings for which this is true get the air first. */
        pending: (String) -> Boolean = { false },
        /** When each pairing was last synced. */
        lastSync: (String) -> Long = { 0L },
        max: Int = MAX_SENT,
        hours: (Long) -> LongRange = SyncBeacons::around,
    ): Ids {
        val hour = SyncBeacons.slotAt(now)
        // Watch ids are built for every slot in this range, both flips each, so a range of three
        // slots gives each pairing six watched ids.
        val watched = hours(now)
        // partition yields the matching pairings first, so waiting holds those that wait and
        // offered holds those that don't.
        val (waiting, offered) = paired.partition { it.waits }
        // max is clamped to 1..MAX_SENT, so 0 still sends one and 5 sends two; advertised ids use
        // only the current slot and the flip this end owns.
        val send = firstOnTheAir(
            offered,
            max.coerceIn(1, MAX_SENT),
            now,
            pending,
            lastSync,
        ).map { pairing -> SyncBeacons.computer(pairing, flip(pairing.id), hour) }
        // Over the whole watched span, not just the current slot.
        val watch = offered.flatMap { pairing -> watched.flatMap { h -> listOf(SyncBeacons.phone(pairing, false, h), SyncBeacons.phone(pairing, true, h)) } } +
            waiting.flatMap { pairing -> watched.flatMap { h -> listOf(SyncBeacons.computer(pairing, false, h), SyncBeacons.computer(pairing, true, h)) } }
        return Ids(send, watch)
    }

    /**
     * The waiting pairing with something pending that has been neither heard nor offered lately,
     * or null if there is none.
     */
    fun unheard(
        paired: List<Pairing>,
        now: Long,
        pending: (String) -> Boolean,
        heardAt: (String) -> Long?,
        /** When it was last offered. */
        offeredAt: (String) -> Long?,
    ): Pairing? = paired
        .filter { pairing ->
            pairing.waits &&
                pending(pairing.id) &&
                heardAt(pairing.id)?.let { now - it <= HEARD_MILLIS } != true &&
                offeredAt(pairing.id)?.let { now - it < QUIET_OFFER_MILLIS } != true
        }
        // The one offered longest ago goes first.
        .minByOrNull { pairing -> offeredAt(pairing.id) ?: 0L }

    /** Which pairing a scanned beacon id belongs to. */
    sealed interface Seen {
        /** A phone beacon of a pairing that does not wait. */
        class Offering(val pairing: Pairing, val flip: Boolean) : Seen

        /** A computer beacon of a pairing that waits. */
        class Near(val pairing: Pairing, val flip: Boolean) : Seen
    }

    /** Matches a scanned beacon id against the pairings over the watched hours. */
    fun seen(
        id: UUID,
        paired: List<Pairing>,
        now: Long,
        hours: (Long) -> LongRange = SyncBeacons::around,
    ): Seen? {
        // Over the same span the scan is armed for.
        val watched = hours(now)
        val (waiting, offered) = paired.partition { it.waits }
        // Phone beacons are tried first and only against pairings that don't wait; computer
        // beacons are tried only against waiting ones.
        SyncBeacons.ofPhone(id, offered, watched)?.let {
            return Seen.Offering(it.pairing, it.flip)
        }
        SyncBeacons.ofComputer(id, waiting, watched)?.let {
            return Seen.Near(it.pairing, it.flip)
        }
        // Null for an id that belongs to no pairing in the watched span.
        return null
    }
}
