/*
 * Defines the contract the UI uses to read and change a vault, with the decrypted contents and the
 * lock state exposed as StateFlows that observers collect. Lifecycle, import, item and category
 * operations are declared here and left to implementations. migrateVault normalizes loaded data,
 * and upsert gives implementations a shared insert-or-replace. LocalVaultRepository hands the
 * repository to Compose code and falls back to PreviewVaultRepository when nothing is provided.
 */
package com.syrenex

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.StateFlow

/**
 * The seam between the UI and a vault implementation.
 */
interface VaultRepository {

    /** Current decrypted contents. */
    val vault: StateFlow<VaultData?>

    /** Whether a vault is currently open. */
    val unlocked: StateFlow<Boolean>

    // ── lifecycle ────────────────────────────────────────────────────────────
    fun createVault(password: String, initialCategories: List<Category> = emptyList())

    /** Returns false on wrong password. */
    fun unlock(password: String): Boolean

    /**
     * Open the vault with a raw master key instead of a password.
     * Returns false if the vault could not be opened with [masterKey].
     */
    fun unlockWithKey(masterKey: ByteArray): Boolean

    /** Re-encrypts under [newPassword]. */
    fun changeMasterPassword(currentPassword: String, newPassword: String): ChangeMasterResult

    /** Export encrypted backup bytes (password-protected). */
    fun exportEncryptedVault(password: String): ByteArray?

    /** Delete vault from disk and lock. */
    fun deleteVault()

    /**
     * Reload the in-memory vault from the on-disk file. Default no-op for
     * implementations with nothing on disk to reconcile against.
     */
    fun refreshFromFile() {}

    fun restoreFromBackup(backupBytes: ByteArray, password: String): RestoreResult

    fun lock()

    // ── import ───────────────────────────────────────────────────────────────
    /** Bulk import items in a single vault write. */
    fun importItems(
        logins: List<LoginItem>,
        cards: List<CardItem>,
        ids: List<IdItem>,
        notes: List<NoteItem> = emptyList(),
    )

    // ── logins ───────────────────────────────────────────────────────────────
    /** Insert if [original] is null; otherwise replace matching [original]. */
    fun upsertLogin(original: LoginItem?, item: LoginItem)
    fun deleteLogin(item: LoginItem)
    /**
     * Takes a login id rather than an item, so callers need not hold the current LoginItem
     * instance.
     */
    fun setFavorite(id: String, favorite: Boolean)

    /** Persist the given id sequence as the TOTP display order. */
    fun setTotpOrder(ids: List<String>)

    /**
     * Add 2FA secrets to logins by id, along with [newLogins]; returns a count.
     */
    fun addTotpKeys(keysForLogins: Map<String, String>, newLogins: List<LoginItem>): Int

    // ── cards ────────────────────────────────────────────────────────────────
    fun upsertCard(original: CardItem?, item: CardItem)
    fun deleteCard(item: CardItem)

    // ── identity ─────────────────────────────────────────────────────────────
    fun upsertId(original: IdItem?, item: IdItem)
    fun deleteId(item: IdItem)

    // ── secure notes ─────────────────────────────────────────────────────────
    fun upsertNote(note: NoteItem)
    fun deleteNote(id: String)

    // ── categories ───────────────────────────────────────────────────────────
    fun addCategory(category: Category)
    /** Assign logins to [categoryName]. */
    fun assignLoginsToCategory(loginIds: Set<String>, categoryName: String)
    fun updateCategory(original: Category, updated: Category)
    fun deleteCategory(category: Category)
}

/**
 * Normalizes a loaded vault: card sub-types, category ids and login category
 * ids. Returns [data] itself when nothing changed.
 */
fun migrateVault(data: VaultData): VaultData {
    // Only card changes set this flag; category and login changes are detected below by reference
    // identity instead.
    var changed = false
    val cards = data.cards.map { card ->
        val type = CardType.normalizeStored(card.type)
        if (type == card.type) card else {
            changed = true
            card.copy(type = type)
        }
    }
    val cats = withCategoryIds(data.categories)
    // Uses the normalized categories, so login category ids are resolved against ids assigned in
    // the previous step.
    val logins = withLoginCategoryIds(data.logins, cats)
    // The identity checks return the original object only when withCategoryIds and
    // withLoginCategoryIds hand back their input lists; any new list instance forces a copy even
    // if its contents are equal.
    if (!changed && cats === data.categories && logins === data.logins) return data
    // Unchanged cards keep the original list instance rather than the freshly mapped one.
    return data.copy(
        cards = if (changed) cards else data.cards,
        categories = cats,
        logins = logins,
    )
}

// ── helpers shared by implementations ────────────────────────────────────────

/** Replace the element equal to [original], else append [item]. */
internal fun <T> List<T>.upsert(original: T?, item: T): List<T> {
    // A null original always appends, so calling this twice with null adds the item twice.
    if (original == null) return this + item
    val idx = indexOf(original)
    // Matching uses equals and replaces only the first match; a missing original is appended
    // instead. Example: [a, b].upsert(b, b2) gives [a, b2], while [a, b].upsert(c, c2) gives [a,
    // b, c2].
    return if (idx >= 0) toMutableList().also { it[idx] = item } else this + item
}

/**
 * A static local re-runs the whole subtree under a provider when its value changes, rather than
 * tracking individual reads.
 */
val LocalVaultRepository = staticCompositionLocalOf<VaultRepository> { PreviewVaultRepository }
