/*
 * Merges a local and a remote vault snapshot into one. Both are migrated first. Tombstones from
 * both sides are folded into one latest-deletion time per id, which the local pick helper reads
 * while it reconciles each record list. Logins then take their favorite flag from the most recent
 * change. Tombstones that still have a live record are dropped, the TOTP order comes from the side
 * with the later timestamp, and the result passes through normalizeCategories with the caller's
 * clock.
 */
package com.syrenex.sync

import com.syrenex.CardItem
import com.syrenex.Category
import com.syrenex.IdItem
import com.syrenex.LoginItem
import com.syrenex.NoteItem
import com.syrenex.Tombstone
import com.syrenex.VaultData
import com.syrenex.migrateVault
import com.syrenex.normalizeCategories

object VaultMerge {

    /** All live records, but not if deleted anywhere after their last edit. */
    fun merge(local: VaultData, remote: VaultData, now: Long): VaultData {
        val localM = migrateVault(local)
        val remoteM = migrateVault(remote)

        // Latest deletion time per id across both sides; for example, a local tombstone at 100 and
        // a remote one at 250 give 250.
        val deletedAt = mutableMapOf<String, Long>()
        for (t in (localM.deleted + remoteM.deleted)) {
            val cur = deletedAt[t.id]
            deletedAt[t.id] = if (cur == null || t.at > cur) t.at else cur
        }

        // Newer edit wins per id; a record survives a tombstone only if edited after it.
        fun <T> pick(
            local: List<T>,
            remote: List<T>,
            id: (T) -> String,
            modifiedAt: (T) -> Long
        ): List<T> {
            val remoteById = HashMap<String, T>()
            // When the remote list repeats an id, getOrPut keeps its first entry.
            for (item in remote) remoteById.getOrPut(id(item)) { item }

            val map = LinkedHashMap<String, T>()
            for (item in local) {
                val key = id(item)
                // When the local list repeats an id, only its first occurrence is considered.
                if (map.containsKey(key)) continue
                val other = remoteById[key]
                // Remote wins only when strictly newer, so equal timestamps keep the local copy.
                map[key] = if (other != null && modifiedAt(other) > modifiedAt(item)) other else item
            }
            // Adds remote-only ids after the local ones; ids already placed are left untouched.
            for (item in remote) map.getOrPut(id(item)) { item }

            return map.values.filter { item ->
                val tombstoneAt = deletedAt[id(item)]
                // The comparison is strict, so a record edited at the same instant as its
                // tombstone is dropped.
                tombstoneAt == null || modifiedAt(item) > tombstoneAt
            }
        }

        val logins = withNewestHearts(
            pick(localM.logins, remoteM.logins, { it.id }, { it.modifiedAt }),
            localM.logins + remoteM.logins
        )
        val cards = pick(localM.cards, remoteM.cards, { it.id }, { it.modifiedAt })
        val ids = pick(localM.ids, remoteM.ids, { it.id }, { it.modifiedAt })
        val categories = pick(localM.categories, remoteM.categories, { it.id }, { it.modifiedAt })
        val notes = pick(localM.notes, remoteM.notes, { it.id }, { it.modifiedAt })

        // Ids from every record kind share one set, so a tombstone is dropped if any kind still
        // has a live record with that id.
        val live = HashSet<String>()
        logins.forEach { live.add(it.id) }
        cards.forEach { live.add(it.id) }
        ids.forEach { live.add(it.id) }
        categories.forEach { live.add(it.id) }
        notes.forEach { live.add(it.id) }

        val tombstones = deletedAt.filterKeys { it !in live }
            .map { Tombstone(it.key, it.value) }

        // On equal timestamps the local order is kept.
        val (totpOrder, totpOrderAt) =
            if (remoteM.totpOrderAt > localM.totpOrderAt) remoteM.totpOrder to remoteM.totpOrderAt
            else localM.totpOrder to localM.totpOrderAt

        return normalizeCategories(
            VaultData(logins, cards, ids, categories, notes, tombstones, totpOrder, totpOrderAt),
            now
        )
    }

    // The favorite flag follows whichever copy changed it last, independent of the chosen record.
    private fun withNewestHearts(chosen: List<LoginItem>, all: List<LoginItem>): List<LoginItem> {
        val hearts = HashMap<String, LoginItem>()
        for (item in all) {
            val cur = hearts[item.id]
            // The comparison is strict, so on equal favoriteAt the earlier entry in all is kept,
            // which is the local copy as merge passes the list.
            if (cur == null || item.favoriteAt > cur.favoriteAt) hearts[item.id] = item
        }
        return chosen.map { item ->
            val heart = hearts[item.id]
            if (heart != null && heart.favoriteAt > item.favoriteAt)
                item.copy(favorite = heart.favorite, favoriteAt = heart.favoriteAt)
            else item
        }
    }
}
