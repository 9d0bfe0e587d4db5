/*
 * Assigns category ids and repairs the links between logins and categories in vault data. Ids are
 * derived from the normalized category name, so the same name always gives the same id. When ids
 * collide they are either suffixed or replaced with random ones. The functions are pure: each
 * returns new lists, or the original reference when nothing changed, so callers can detect a no-op
 * with an identity check. normalizeCategories merges duplicate categories first, then repoints
 * logins using that merge map, then tombstones the ids that were merged away.
 */
package com.syrenex

import com.syrenex.sys.nameUuidOf

/**
 * The canonical id for a category of this [name] (trimmed, lowercased): a
 * name-based UUID. The same category name always yields the same id, so two
 * devices creating the same category independently don't split it into two
 * different keys.
 */
fun categoryIdFor(name: String): String {
    // The fixed prefix is part of the hashed input, so changing it or the normalization would
    // change every id derived here.
    val key = name.trim().lowercase()
    return nameUuidOf("adytum-category:$key".encodeToByteArray())
}

/**
 * [categoryIdFor], or a random id when that one is already in [taken].
 */
fun newCategoryId(name: String, taken: Set<String>): String {
    val canonical = categoryIdFor(name)
    // The random fallback cannot be reproduced on another device, unlike the canonical id.
    return if (canonical in taken) newId() else canonical
}

/**
 * Gives every category with a blank id a real, stable one. Ids are name-based
 * ([categoryIdFor]), so another device assigning the same category an id
 * independently produces the same one; on a collision with an id already in
 * use, `#2`, `#3`, … is appended to the name until the id is free. Categories
 * that already have an id are left as they are.
 */
fun withCategoryIds(categories: List<Category>): List<Category> {
    // With no blank ids this returns the same reference, with no copying.
    if (categories.none { it.id.isBlank() }) return categories
    val taken = categories.mapNotNull { it.id.takeIf(String::isNotBlank) }.toHashSet()
    return categories.map { category ->
        if (category.id.isNotBlank()) return@map category
        var candidate = categoryIdFor(category.name)
        var n = 2
        // If "Work" and "Work#2" are both taken, n advances to 3 and the id for "Work#3" is tried.
        while (candidate in taken) candidate = categoryIdFor("${category.name}#${n++}")
        taken += candidate
        category.copy(id = candidate)
    }
}

/**
 * The other half of [withCategoryIds]: a login that records only a category
 * name (no `categoryId`) is linked to the category with exactly that name.
 * Logins whose name matches no category stay as they are. Returns [logins]
 * itself when nothing changed.
 */
fun withLoginCategoryIds(logins: List<LoginItem>, categories: List<Category>): List<LoginItem> {
    // Only logins that have a name but no id can change, so with none of them the same list is
    // returned.
    if (logins.none { it.categoryId == null && it.category != null }) return logins
    val idByName = HashMap<String, String>()
    // getOrPut keeps the first category for a repeated name, and matching is case-sensitive.
    for (category in categories) idByName.getOrPut(category.name) { category.id }
    var changed = false
    val result = logins.map { login ->
        if (login.categoryId != null) return@map login
        val name = login.category ?: return@map login
        val id = idByName[name] ?: return@map login
        changed = true
        login.copy(categoryId = id)
    }
    return if (changed) result else logins
}

/**
 * Files freshly imported logins, which carry a category NAME but no reliable
 * id, under the vault's categories.
 *
 * A login with a blank or missing category name gets NO category at all
 * (category=null, categoryId=null). Otherwise the name is matched
 * case-insensitively (after trimming) against the existing categories; a name
 * with no match gets a new category, created once and shared by every login
 * carrying that name.
 *
 * Returns the category list with any new categories appended, and [logins]
 * re-pointed onto them; a login already pointing at the right category stays
 * unchanged.
 */
fun fileImportedLogins(
    logins: List<LoginItem>,
    categories: List<Category>,
    now: Long,
): Pair<List<Category>, List<LoginItem>> {
    val byName = HashMap<String, Category>()
    // The key is trimmed and lowercased, and the first category under a key wins, so " Work" and
    // "work" match the same existing category.
    for (category in categories) byName.getOrPut(category.name.trim().lowercase()) { category }
    // Every existing id is reserved, so a new category never reuses one.
    val taken = categories.mapTo(HashSet()) { it.id }
    val added = mutableListOf<Category>()
    val filed = logins.map { login ->
        val name = login.category?.trim().orEmpty()
        if (name.isEmpty()) {
            // A login that is already fully clear is kept as is, not copied.
            if (login.category == null && login.categoryId == null) login else login.copy(category = null, categoryId = null)
        } else {
            // The new category is stored under the lowercased key, so later logins spelled "WORK"
            // share it. It keeps the trimmed spelling of the first login that created it.
            val cat = byName.getOrPut(name.lowercase()) {
                Category(name, id = newCategoryId(name, taken), modifiedAt = now).also { taken += it.id; added += it }
            }
            // The login is copied only when its name or id differs from the chosen category.
            if (login.category == cat.name && login.categoryId == cat.id) login
            else login.copy(category = cat.name, categoryId = cat.id)
        }
    }
    // Existing categories keep their order, and new ones follow in the order they were first seen.
    return (categories + added) to filed
}

/**
 * Repairs the vault's categories and the logins pointing at them.
 *
 * IDENTITY — one category per name (trimmed, case-insensitive). Of duplicates,
 * the one with the newer `modifiedAt` survives (on equal `modifiedAt`, the
 * smaller id wins); every login pointing at a loser is re-pointed to the
 * winner, and the loser id is tombstoned.
 *
 * LOGINS — a login whose `categoryId` (after following merges) matches no
 * category is cleared to null (Uncategorized). A login with only a category
 * name is linked to the category with exactly that name, if there is one.
 *
 * Returns [data] unchanged — same reference — when neither case applies.
 */
fun normalizeCategories(data: VaultData, now: Long): VaultData {
    // ── Identity: keep exactly one category per name ──
    val kept = LinkedHashMap<String, Category>()
    val mergedInto = HashMap<String, String>() // loser id → winner id
    // This is set on any duplicate, even one whose ids match, so the deduplicated list replaces
    // the original.
    var dropped = false
    for (category in data.categories) {
        val key = category.name.trim().lowercase()
        val seen = kept[key]
        if (seen == null) {
            kept[key] = category
            continue
        }
        // Say both have modifiedAt 5 and the ids are "a" and "b": "a" wins. A newer modifiedAt
        // always wins.
        val winner = if (category.modifiedAt > seen.modifiedAt ||
            (category.modifiedAt == seen.modifiedAt && category.id < seen.id)
        ) category else seen
        val loser = if (winner === category) seen else category
        kept[key] = winner
        // A winner that lost earlier under the same id survives again, so it is no longer merged away.
        mergedInto.remove(winner.id)
        dropped = true
        // A self-mapping here would make resolveFinal loop forever.
        if (loser.id != winner.id) mergedInto[loser.id] = winner.id
    }
    // kept holds each name at the position where it first appeared.
    val categories = if (dropped) kept.values.toList() else data.categories

    fun resolveFinal(id: String): String {
        var current = id
        // A winner can later lose to another category. Then chains like a→b→c form, and this
        // follows them to c.
        while (true) current = mergedInto[current] ?: return current
    }

    // ── Wire every login onto a category this data still holds ──
    val byId = categories.associateBy { it.id }
    // Name-only logins match exactly and case-sensitively, as in withLoginCategoryIds.
    val byName = HashMap<String, Category>().also { m -> for (c in categories) m.getOrPut(c.name) { c } }
    var loginsChanged = false
    val logins = data.logins.map { login ->
        val fixed = when {
            login.categoryId != null -> {
                // Follow the merge chain to the surviving category; an id that
                // resolves to no category is cleared.
                byId[resolveFinal(login.categoryId)]
                    ?.let {
                        // The stored name is also refreshed when it differs from the surviving
                        // category's name.
                        if (login.categoryId == it.id && login.category == it.name) login
                        else login.copy(category = it.name, categoryId = it.id)
                    }
                    ?: login.copy(category = null, categoryId = null)
            }
            login.category != null -> byName[login.category]?.let { login.copy(categoryId = it.id) } ?: login
            else -> login
        }
        if (fixed !== login) loginsChanged = true
        fixed
    }

    // Tombstone each merged-away id unless it already has a tombstone.
    val buried = mergedInto.keys.filter { retired -> data.deleted.none { it.id == retired } }
    // Returning data itself lets callers skip saving when nothing changed.
    if (!dropped && !loginsChanged) return data
    return data.copy(
        logins = if (loginsChanged) logins else data.logins,
        categories = categories,
        deleted = data.deleted + buried.map { Tombstone(it, now) },
    )
}
