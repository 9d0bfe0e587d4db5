/*
 * Chooses which pairings go on the air in turns and folds held incoming copies into the vault,
 * recording where a merge changed data here.
 */
package com.syrenex.sync

/** How long each turn on the air lasts. */
const val AIR_TURN_MILLIS = 60_000L

/**
 * Picks at most [max] pairings to put on the air: pending ones first, rotated on the clock when
 * there are more of them than fit, the remaining slots going to the most recently synced.
 */
fun firstOnTheAir(
    pairings: List<Pairing>,
    max: Int,
    now: Long,
    /** Pairings for which this is true go first. */
    pending: (String) -> Boolean,
    /** When this end last synced a pairing. */
    lastSync: (String) -> Long,
): List<Pairing> {
    // When all fit, they go out in the given order with no sorting.
    if (pairings.size <= max) return pairings
    // Sorted to one canonical order first, so the choice does not depend on list order.
    val ordered = pairings.sortedWith(compareBy(Pairing::pairedAt, Pairing::id))
    val (fresh, quiet) = ordered.partition { pending(it.id) }
    // With more pending than fit, a window of max starts at turn*max mod count and wraps: with 5
    // pending, max 2 and now 180000, turn 3 starts at 1, giving the second and third. Past here
    // fresh never exceeds max, so take is never negative.
    if (fresh.size > max) return List(max) { fresh[(Math.floorMod(now.floorDiv(AIR_TURN_MILLIS) * max, fresh.size.toLong()).toInt() + it) % fresh.size] }

    // The rest by how recently they were synced or paired.
    return fresh + quiet.sortedByDescending { maxOf(lastSync(it.id), it.pairedAt) }.take(max - fresh.size)
}

/**
 * Merges the held copies into the vault, dropping those that merged or never can.
 *
 * @return whether anything changed here.
 */
fun mergeHeld(
    vault: SyncVault,
    inbox: SyncInbox,
    state: AutoSyncState,
    pairingIds: List<String>,
): Boolean {
    var changed = false
    for (held in inbox.held()) {
        when (val outcome = vault.mergeFromSync(held.bytes)) {
            is MergeOutcome.Merged -> {
                inbox.remove(held.pairingId)
                if (outcome.changedHere) {
                    changed = true
                    state.changedHere(pairingIds, held.pairingId)
                }
            }

            MergeOutcome.OtherVault, MergeOutcome.Unreadable ->
                inbox.remove(held.pairingId)

            // Locked stops the loop at once; Failed copies stay held while the loop goes on.
            MergeOutcome.Locked -> return changed // The rest stay held.
            MergeOutcome.Failed -> Unit
        }
    }
    return changed
}
