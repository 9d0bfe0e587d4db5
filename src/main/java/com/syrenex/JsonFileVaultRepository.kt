/*
 * Keeps a vault of logins, cards, ids, notes and categories in memory as a StateFlow and mirrors
 * it into one encrypted file; it also serves the sync side through snapshot, merge and apply
 * calls. Every public operation runs inside exclusively, which takes the in-process lock and,
 * under sharing, the cross-process hold. Each mutation goes through mutate: it first merges what
 * another process wrote via adoptOutsideChanges, then applies a pure transform and persists the
 * result. persist encodes JSON, writeVaultBytes encrypts it with the session keys plus the
 * remembered salt and iterations, and atomicSwapVaultFile swaps the file and bumps revision and
 * the known digest. Unlock, restore and the master-password change fill in the session keys, salt
 * and iterations that every later write depends on.
 */
package com.syrenex

import com.syrenex.crypto.Crypto
import com.syrenex.sync.ApplyOutcome
import com.syrenex.sync.MergeOutcome
import com.syrenex.sync.SyncSnapshot
import com.syrenex.sync.SyncVault
import com.syrenex.sync.VaultMerge
import com.syrenex.sys.DataFile
import com.syrenex.sys.epochMillis

import java.io.IOException
import java.security.GeneralSecurityException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * A file-backed vault: a JSON [VaultData] encrypted by [VaultCrypto] in
 * [file]. The keys live in [session] while the vault is unlocked. Every change
 * rewrites the whole file and swaps it in atomically.
 *
 * When [sharing] is set (several processes, one file) every operation runs
 * under the cross-process hold and first adopts what another process wrote,
 * merged by [VaultMerge].
 */
class JsonFileVaultRepository(
    private val file: DataFile,
    private val session: SessionKeys = VaultSession,
    private val sharing: VaultSharing? = null,
    private val clock: () -> Long = { epochMillis() },
) : VaultRepository, SyncVault {
    // The staging file lies beside the vault file. Under sharing its name comes from tmpName with
    // this process's name, so processes with different names stage into different files. Without
    // sharing the fixed name "vault.enc.tmp" is used.
    private val tmpFile: DataFile = file.sibling(sharing?.getProcess()?.let(::tmpName) ?: "$VAULT_FILE.tmp")
    // Guards every operation; under sharing also the cross-process hold,
    // counted by [heldDepth] so that it nests.
    private val lock = Any()
    // Changed only inside exclusively while lock is held. The cross-process hold is taken on the
    // step from 0 to 1 and released on the step back to 0. For example, nested blocks count
    // 0→1→2→1→0, so hold and release each run once.
    private var heldDepth = 0

    // ignoreUnknownKeys lets content with fields this code does not know still decode.
    // encodeDefaults writes every field, including those at their default value.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Starts as an empty VaultData. Unlock, each mutation, merges and lock replace it as a whole
    // with a new value.
    private val _vault = MutableStateFlow(VaultData())
    override val vault: StateFlow<VaultData> = _vault.asStateFlow()

    // Set true only after a successful create, unlock or restore. lock and a failed unlock set it
    // back to false.
    private val _unlocked = MutableStateFlow(false)
    override val unlocked: StateFlow<Boolean> = _unlocked.asStateFlow()

    // Salt and iteration count of the password key, taken from the file header or chosen at create
    // time. writeVaultBytes does nothing while salt is null, so a null salt also means no write
    // can reach the file.
    private var salt: ByteArray? = null
    private var iterations = VaultCrypto.PBKDF2_ITERATIONS

    /** Bumped on every committed write and on adopted outside changes. */
    @Volatile
    private var revision: Long = 0
    // Incremented by mutate when a transform changed the state, by restore, by a merge that
    // changed the local state, and by countChangeOfAnotherProcess.
    private val _localChanges = MutableStateFlow(0L)
    override val localChanges: StateFlow<Long> = _localChanges.asStateFlow()

    /** Digest of the file content this instance last wrote or read. */
    private var knownDigest: ByteArray? = null

    /**
     * Migrates the decoded vault in memory and persists it only when the
     * migration changed something; a failed persist is tolerated. When nothing
     * changed but [upgrade] is set, the file is rewritten in the current format.
     */
    private fun decodeAndAdopt(plaintext: ByteArray, upgrade: Boolean) {
        // decode is not caught here. A plaintext that does not parse throws to the caller; in
        // unlockWith that leads to the locked reset.
        val decoded = decode(plaintext)
        val migrated = migrateVault(decoded)

        // The migrated state is published before the write, so memory holds the migrated vault
        // even when the persist below fails.
        _vault.value = migrated
        if (migrated != decoded) {
            // A failed rewrite leaves the old file in place. The same migration then runs again on
            // the next unlock.
            runCatching { persist(migrated) }
        } else if (upgrade) {
            // Re-encrypts the unchanged plaintext through writeVaultBytes, so the file is
            // rewritten in the current format with the session's salt and iterations.
            runCatching { writeVaultBytes(plaintext) }
        }
    }

    /**
     * @param initialCategories the categories a fresh vault starts with.
     */
    override fun createVault(password: String, initialCategories: List<Category>) {
        // A fresh salt and a fixed count of 600_000 go into deriveKey. The same count is
        // remembered below for later writes.
        val s = VaultCrypto.newSalt()
        val key = VaultCrypto.deriveKey(password.toCharArray(), s, VaultCrypto.PBKDF2_ITERATIONS)
        // The keys must be in the session before persist: writeVaultBytes reads them from there
        // and silently returns when they are missing.
        session.store(key, VaultCrypto.newVaultKey())
        salt = s
        iterations = VaultCrypto.PBKDF2_ITERATIONS
        // withCategoryIds is applied to the given categories before the vault is first written.
        val initial = VaultData(categories = withCategoryIds(initialCategories))
        _vault.value = initial
        // Only the first write runs under exclusively. The unlocked flag is raised after the file
        // exists.
        exclusively { persist(initial) }
        _unlocked.value = true
    }

    override fun unlock(password: String): Boolean {
        // Returns false without touching any state when the file is missing or its header does not
        // parse.
        if (!file.exists()) return false
        val header = VaultCrypto.parseHeader(file.readBytes()) ?: return false
        // The key is derived with the salt and iteration count stored in the file's own header.
        // unlockWith then checks it against the file contents.
        val key = VaultCrypto.deriveKey(password.toCharArray(), header.salt, header.iterations)
        return unlockWith(key)
    }

    /**
     * Unlocks with an already derived master key. A key that no longer opens
     * or decodes the file is rejected.
     */
    override fun unlockWithKey(masterKey: ByteArray): Boolean = unlockWith(masterKey)

    // Runs under exclusively. Any exception on the way out of this try resets the instance to the
    // locked, empty state and returns false: a missing file, a bad header, a key that does not
    // open, or content that does not decode.
    private fun unlockWith(passwordKey: ByteArray): Boolean = exclusively {
        try {
            if (!file.exists()) error("no vault")
            val bytes = file.readBytes()
            // A reload must not look like an outside change — remember before adopting.
            know(bytes)
            // A header that does not parse is turned into a thrown error, so it takes the same
            // reset path as a wrong key.
            val header = VaultCrypto.parseHeader(bytes) ?: error("not a vault file")
            // open returns the plaintext and the vault key; a key that does not fit throws here.
            val opened = VaultCrypto.open(bytes, passwordKey)
            // Stored before decodeAndAdopt because its persist and upgrade paths need the session
            // keys.
            session.store(passwordKey, opened.vaultKey)
            salt = header.salt
            iterations = header.iterations
            try {
                // Any header version other than 2 asks for a rewrite in the current format once
                // decoding succeeds.
                decodeAndAdopt(opened.plaintext, upgrade = header.version != VaultCrypto.VERSION)
            } finally {
                // The plaintext is wiped whether decoding succeeds or throws.
                opened.plaintext.fill(0)
            }
            _unlocked.value = true
            true
        } catch (_: Exception) {
            // Wipe the key here only when the session did not hold this very array.
            val foreign = session.keyBytesOrNull() !== passwordKey
            session.clear()
            // Example trace: if open throws, store never ran, the array is foreign and is wiped
            // here. If decode throws after store, the session holds this array and it is not
            // filled here.
            if (foreign) passwordKey.fill(0)
            salt = null
            // The in-memory vault is emptied along with the keys and salt.
            _vault.value = VaultData()
            _unlocked.value = false
            false
        }
    }

    override fun changeMasterPassword(
        currentPassword: String,
        newPassword: String,
    ): ChangeMasterResult = exclusively {
        // Brings in any outside write first, so the file read below is the latest one. FAILED is
        // returned if that step locked the vault.
        if (!adoptOutsideChanges()) return ChangeMasterResult.FAILED
        if (!file.exists()) return ChangeMasterResult.FAILED
        val current = file.readBytes()
        val parsed = VaultCrypto.parseHeader(current) ?: return ChangeMasterResult.FAILED
        // The current password is checked against the file header's salt and iterations, not
        // against the session key.
        val currentKey = VaultCrypto.deriveKey(currentPassword.toCharArray(), parsed.salt, parsed.iterations)
        // A wrong password shows up as GeneralSecurityException and yields WRONG_CURRENT. The
        // derived key is wiped in finally on every path.
        val opened = try {
            VaultCrypto.open(current, currentKey)
        } catch (e: GeneralSecurityException) {
            return ChangeMasterResult.WRONG_CURRENT
        } finally {
            currentKey.fill(0)
        }
        val plaintext = opened.plaintext
        val newSalt = VaultCrypto.newSalt()
        // The new key always gets a fresh salt and 600_000 iterations, whatever count the old
        // header carried.
        val newIterations = VaultCrypto.PBKDF2_ITERATIONS
        val newKey = VaultCrypto.deriveKey(newPassword.toCharArray(), newSalt, newIterations)
        try {
            // Re-encrypted under the new password key; the vault key stays.
            val encrypted = VaultCrypto.encrypt(
                plaintext, newKey, opened.vaultKey,
                salt = newSalt, iterations = newIterations,
            )
            // Round trip: the new bytes must decrypt to the exact old plaintext before anything is
            // swapped. A mismatch returns FAILED with the file untouched.
            val decrypted = VaultCrypto.decrypt(encrypted, newKey)
            val ok = decrypted.contentEquals(plaintext)
            decrypted.fill(0)
            if (!ok) {
                newKey.fill(0)
                opened.vaultKey.fill(0)
                return ChangeMasterResult.FAILED
            }
            // A failed swap leaves both the old file and the old session keys in place.
            if (!atomicSwapVaultFile(encrypted)) {
                newKey.fill(0)
                opened.vaultKey.fill(0)
                return ChangeMasterResult.FAILED
            }
            // The session switches to the new key only after the file holds the new encryption, so
            // later writes use the new key, salt and iterations. The in-memory vault is left as is
            // because its content did not change.
            session.store(newKey, opened.vaultKey)
            salt = newSalt
            iterations = newIterations
            return ChangeMasterResult.SUCCESS
        } catch (e: Exception) {
            newKey.fill(0)
            opened.vaultKey.fill(0)
            return ChangeMasterResult.FAILED
        } finally {
            // The decrypted plaintext is wiped on every exit, including the early returns.
            plaintext.fill(0)
        }
    }

    // Takes no lock. The password is only verified against the file's own header, and the file
    // bytes are then returned exactly as stored. The result is null for a missing file, an
    // unparsable header, or a wrong password.
    override fun exportEncryptedVault(password: String): ByteArray? {
        if (!file.exists()) return null
        val bytes = file.readBytes()
        val parsed = VaultCrypto.parseHeader(bytes) ?: return null
        val key = VaultCrypto.deriveKey(password.toCharArray(), parsed.salt, parsed.iterations)
        try {
            // The plaintext serves only as proof that the password opens the file, and is wiped at
            // once.
            val plaintext = VaultCrypto.decrypt(bytes, key)
            plaintext.fill(0)
            return bytes
        } catch (_: GeneralSecurityException) {
            return null
        } finally {
            key.fill(0)
        }
    }

    override fun restoreFromBackup(backupBytes: ByteArray, password: String): RestoreResult =
        exclusively {
        // INVALID_FILE means only that the header did not parse. A bad body surfaces later as
        // WRONG_PASSWORD or FAILED.
        val parsed = VaultCrypto.parseHeader(backupBytes) ?: return RestoreResult.INVALID_FILE
        val key = VaultCrypto.deriveKey(password.toCharArray(), parsed.salt, parsed.iterations)
        val opened = try {
            // A key that does not open the backup gives WRONG_PASSWORD, and the key is wiped
            // first.
            VaultCrypto.open(backupBytes, key)
        } catch (e: GeneralSecurityException) {
            key.fill(0)
            return RestoreResult.WRONG_PASSWORD
        }
        val plaintext = opened.plaintext
        var adopted = false
        try {
            // Decoding before any write means a backup whose content does not parse returns FAILED
            // and leaves the current file untouched.
            val data = decode(plaintext)
            // A v2 backup is restored byte for byte; an older one is re-encrypted
            // in the current format and must open again.
            val restored = if (parsed.version == VaultCrypto.VERSION) backupBytes
            else VaultCrypto.encrypt(plaintext, key, opened.vaultKey, parsed.salt, parsed.iterations)
                .also { upgraded ->
                    val roundTrip = VaultCrypto.decrypt(upgraded, key)
                    val ok = roundTrip.contentEquals(plaintext)
                    roundTrip.fill(0)
                    if (!ok) error("the upgraded backup doesn't open")
                }
            // A failed swap throws into the catch, which wipes the keys because adopted is still
            // false.
            if (!atomicSwapVaultFile(restored)) error("no atomic swap")
            // From here on the session owns the backup's keys.
            session.store(key, opened.vaultKey)
            // From here on the catch must not wipe key or vaultKey, since the session now holds
            // them.
            adopted = true
            // The backup's salt and iterations become the ones used for later writes.
            salt = parsed.salt
            iterations = parsed.iterations
            val migrated = migrateVault(data)
            _vault.value = migrated
            // Migration runs after the swap, and its rewrite is best effort, as in decodeAndAdopt.
            if (migrated != data) runCatching { persist(migrated) }
            _unlocked.value = true
            // A restore counts as a local change even when the content equals the previous vault.
            _localChanges.value += 1
            return RestoreResult.SUCCESS
        } catch (e: Exception) {
            // Only keys the session does not own are wiped.
            if (!adopted) {
                key.fill(0)
                opened.vaultKey.fill(0)
            }
            return RestoreResult.FAILED
        } finally {
            plaintext.fill(0)
        }
    }

    // Takes the in-process lock, so it waits for a running operation, and leaves the file alone.
    // Clearing the session and salt turns every later writeVaultBytes into a no-op.
    override fun lock() = synchronized(lock) {
        session.clear()
        salt = null
        _vault.value = VaultData()
        _unlocked.value = false
    }

    // Deletes the vault file and the staging files, then locks.
    override fun deleteVault() = exclusively {
        file.delete()
        tmpFile.delete()
        // The staging files of the other processes as well.
        sharing?.getOthers()?.forEach { file.sibling(tmpName(it)).delete() }
        // With no known digest, the next adoptOutsideChanges only records the file state instead
        // of treating it as an outside change.
        knownDigest = null
        lock()
    }

    private fun encode(data: VaultData): ByteArray =
        json.encodeToString(VaultData.serializer(), data).encodeToByteArray()

    // decodeToString reads the plaintext as UTF-8; malformed JSON throws from the serializer.
    private fun decode(plaintext: ByteArray): VaultData =
        json.decodeFromString(VaultData.serializer(), plaintext.decodeToString())

    // While the session keys or salt are missing, this writes nothing and raises no error.
    private fun persist(data: VaultData) = writeVaultBytes(encode(data))

    /**
     * The one mutation path: adopt outside changes, apply the transform to the
     * current state, persist. The change is counted only when the transform
     * actually moved the state.
     */
    private inline fun mutate(transform: (VaultData) -> VaultData) = exclusively {
        // If adoption locked the vault, the transform is skipped and nothing is written.
        if (!adoptOutsideChanges()) return@exclusively
        val before = _vault.value
        val after = transform(before)
        _vault.value = after
        // The file is rewritten even when the transform returned equal data. The change counter
        // moves only on a real difference.
        persist(after)
        if (after != before) _localChanges.value += 1
    }

    // Any older tombstone for the id is dropped before a new one stamped with the clock is added,
    // so an id keeps at most one tombstone. For example, burying "a" twice leaves one tombstone
    // with the later time.
    private fun bury(data: VaultData, id: String) =
        data.copy(deleted = data.deleted.filterNot { it.id == id } + Tombstone(id, clock()))

    // Returns the same instance when there is nothing to remove, so the transform result stays
    // equal to its input.
    private fun unbury(data: VaultData, id: String) =
        if (data.deleted.none { it.id == id }) data
        else data.copy(deleted = data.deleted.filterNot { it.id == id })

    // Logins go through fileImportedLogins, which also returns the updated category list. Cards
    // and ids whose modifiedAt is 0 get the import time. Notes are appended unchanged.
    override fun importItems(logins: List<LoginItem>, cards: List<CardItem>, ids: List<IdItem>, notes: List<NoteItem>) {
        mutate { before ->
            val now = clock()
            val (categories, imported) = fileImportedLogins(logins, before.categories, now)
            val next = before.copy(
                logins = before.logins + imported,
                cards = before.cards + cards.map {
                    if (it.modifiedAt == 0L) it.copy(modifiedAt = now)
                    else it
                },
                ids = before.ids + ids.map {
                    if (it.modifiedAt == 0L) it.copy(modifiedAt = now)
                    else it
                },
                categories = categories,
                notes = before.notes + notes,
            )
            // Imported categories are alive again wherever they were buried.
            categories.drop(before.categories.size).fold(next) { data, category -> unbury(data, category.id) }
        }
    }

    override fun upsertNote(note: NoteItem) {
        // Does nothing while locked, before any adoption or write.
        if (!_unlocked.value) return
        mutate { data ->
            val index = data.notes.indexOfFirst { it.id == note.id }
            // An existing note keeps its position; a new id is appended. Either way, any tombstone
            // for the id is removed.
            val notes = if (index >= 0) {
                data.notes.toMutableList().apply { this[index] = note }
            } else {
                data.notes + note
            }
            unbury(data.copy(notes = notes), note.id)
        }
    }

    override fun deleteNote(id: String) {
        if (!_unlocked.value) return
        // A note id that is not present leaves the data unchanged, so no tombstone is written and
        // nothing is counted.
        mutate { data ->
            if (data.notes.none { it.id == id }) data
            else bury(data.copy(notes = data.notes.filterNot { it.id == id }), id)
        }
    }

    override fun upsertLogin(original: LoginItem?, item: LoginItem) {
        mutate { data ->
            // the category name decides; the id follows it
            val categoryId = item.category
                ?.let { name -> data.categories.firstOrNull { it.name == name }?.id }
            // The category name decides the id. A name with no matching category gives a null
            // categoryId. For example, "Work" with id "c1" yields "c1".
            val synced = if (item.categoryId == categoryId) item else item.copy(categoryId = categoryId)
            unbury(data.copy(logins = data.logins.upsert(original, synced)), synced.id)
        }
    }

    override fun deleteLogin(item: LoginItem) {
        // Matching uses full equality, so a copy that differs in any field is not found and
        // nothing is deleted.
        mutate { data ->
            if (item !in data.logins) data
            else bury(data.copy(logins = data.logins - item), item.id)
        }
    }

    override fun setFavorite(id: String, favorite: Boolean) {
        mutate { data ->
            val stamp = clock()
            data.copy(logins = data.logins.map {
                // Only logins whose flag actually differs get the new stamp. If none differ, the
                // list stays equal and nothing is counted.
                if (it.id == id && it.favorite != favorite) it.copy(favorite = favorite, modifiedAt = stamp, favoriteAt = stamp) else it
            })
        }
    }

    override fun setTotpOrder(ids: List<String>) {
        // An identical order leaves the data untouched; otherwise the vault's modifiedAt is
        // stamped.
        mutate { data -> if (data.totpOrder == ids) data else data.copy(totpOrder = ids, totpOrderAt = clock()) }
    }

    override fun addTotpKeys(keysForLogins: Map<String, String>, newLogins: List<LoginItem>): Int {
        // Captured by the inline transform. It stays 0 when adoption fails, because the transform
        // never runs.
        var added = 0
        mutate { data ->
            val stamp = clock()
            val attached = data.logins.map { login ->
                val key = keysForLogins[login.id]
                // A login that already has a non-blank totp keeps it, and its key from the map is
                // not counted.
                if (key == null || login.totp.isNotBlank()) login
                else { added++; login.copy(totp = key, modifiedAt = stamp) }
            }
            // new logins carry their category ids
            added += newLogins.size
            // New logins are counted as a whole, get their category ids from the current
            // categories, and all share one modifiedAt stamp.
            data.copy(logins = attached + withLoginCategoryIds(newLogins, data.categories).map { it.copy(modifiedAt = stamp) })
        }
        return added
    }

    override fun upsertCard(original: CardItem?, item: CardItem) {
        mutate { data ->
            // an unchanged card keeps its modifiedAt
            val result =
                if (original != null && item.copy(modifiedAt = original.modifiedAt) == original) original
                else item.copy(modifiedAt = clock())
            unbury(data.copy(cards = data.cards.upsert(original, result)), result.id)
        }
    }

    override fun deleteCard(item: CardItem) {
        mutate { data ->
            if (item !in data.cards) data
            else bury(data.copy(cards = data.cards - item), item.id)
        }
    }

    override fun upsertId(original: IdItem?, item: IdItem) {
        mutate { data ->
            // same rule as [upsertCard]
            val result =
                if (original != null && item.copy(modifiedAt = original.modifiedAt) == original) original
                else item.copy(modifiedAt = clock())
            unbury(data.copy(ids = data.ids.upsert(original, result)), result.id)
        }
    }

    override fun deleteId(item: IdItem) {
        // Matched by full equality, as in deleteLogin.
        mutate { data ->
            if (item !in data.ids) data
            else bury(data.copy(ids = data.ids - item), item.id)
        }
    }

    override fun addCategory(category: Category) {
        mutate { data ->
            // a category without an id gets a new one
            val id = category.id.ifBlank {
                // The new id is built from the name and the set of ids already in use.
                newCategoryId(category.name, data.categories.mapTo(HashSet()) { it.id })
            }
            // a category re-added under a buried id is alive again
            unbury(
                data.copy(categories = data.categories + category.copy(id = id, modifiedAt = clock())),
                id,
            )
        }
    }

    override fun assignLoginsToCategory(loginIds: Set<String>, categoryName: String) {
        mutate { data ->
            val category = data.categories.firstOrNull { it.name == categoryName }
            val id = category?.id
            val stamp = clock()
            data.copy(logins = data.logins.map {
                // Only logins whose name or id actually differ are rewritten and stamped.
                if (it.id in loginIds && (it.category != categoryName || it.categoryId != id))
                    it.copy(category = categoryName, categoryId = id, modifiedAt = stamp) else it
            })
        }
    }

    override fun updateCategory(original: Category, updated: Category) {
        mutate { data ->
            // an unchanged category keeps its modifiedAt; a rename is carried
            // onto the category's logins
            val changed = updated.copy(id = original.id, modifiedAt = original.modifiedAt).let {
                // The id is pinned to the original's. An update that equals the original apart
                // from modifiedAt keeps the old stamp.
                if (it == original) original else it.copy(modifiedAt = clock())
            }
            // Only a category equal to original is replaced, so an outdated original matches
            // nothing.
            val categories = data.categories.map { if (it == original) changed else it }
            val logins = if (original.name == changed.name) data.logins else data.logins.map {
                // Logins follow the rename when they match by old name or by a non-blank old id. A
                // blank new id is stored on them as null.
                if (it.category == original.name || (original.id.isNotBlank() && it.categoryId == original.id))
                    it.copy(
                        category = changed.name,
                        categoryId = changed.id.takeIf(String::isNotBlank),
                    )
                else it
            }
            data.copy(logins = logins, categories = categories)
        }
    }

    override fun deleteCategory(category: Category) {
        mutate { data ->
            val categories = data.categories - category
            // logins of the deleted category lose it
            val logins = data.logins.map {
                // Logins are detached by name or by a non-blank id, the same matching rule as in
                // updateCategory.
                if (it.category == category.name || (category.id.isNotBlank() && it.categoryId == category.id))
                    it.copy(category = null, categoryId = null)
                else it
            }
            val next = data.copy(logins = logins, categories = categories)
            // a category without an id leaves no tombstone
            if (category.id.isBlank()) next else bury(next, category.id)
        }
    }

    // --- SyncVault -----------------------------------------------------------

    /**
     * Adopts what another process wrote since, then hands out the on-disk
     * bytes as they are, with the current [revision].
     */
    override fun syncSnapshot(): SyncSnapshot = exclusively {
        // The adoption result is ignored here. The revision handed out lets applyFromSync detect
        // any write in between. A missing file yields an empty array.
        adoptOutsideChanges()
        SyncSnapshot(if (file.exists()) file.readBytes() else ByteArray(0), revision)
    }

    /**
     * True when [remote] and the local file are both v2 files of the same
     * vault identity.
     */
    override fun holdable(remote: ByteArray): Boolean = synchronized(lock) {
        val theirs = VaultCrypto.parseHeader(remote) ?: return false
        val own = VaultCrypto.parseHeader(if (file.exists()) file.readBytes() else return false)
            ?: return false
        own.version == VaultCrypto.VERSION && theirs.version == VaultCrypto.VERSION &&
            own.vaultId.isNotEmpty() && own.vaultId.contentEquals(theirs.vaultId)
    }

    /**
     * Merges [remote] into the local vault (see [VaultMerge]) and returns the
     * re-encrypted result. The session keys must be available (sync runs while
     * unlocked). An OtherVault result means a different vault, not a lost
     * password: the session is left untouched.
     */
    override fun mergeFromSync(remote: ByteArray): MergeOutcome = exclusively {
        // Brings in outside writes first, so the merge starts from the current state.
        adoptOutsideChanges()
        val key = session.keyBytesOrNull()
        val vaultKey = session.vaultKeyOrNull()
        // A null salt means the vault is locked, so Locked is returned before the flag or keys are
        // checked.
        val ownSalt = salt ?: return MergeOutcome.Locked
        val local = _vault.value
        if (!_unlocked.value || key == null || vaultKey == null) return MergeOutcome.Locked

        // Empty remote bytes mean there is nothing to merge. The local state is then re-encrypted
        // and returned.
        val remoteData: VaultData? = if (remote.isEmpty()) null else {
            val header = VaultCrypto.parseHeader(remote) ?: return MergeOutcome.Unreadable
            val plaintext = if (header.version == VaultCrypto.VERSION) {
                // A v2 remote must carry the vault id computed from this session's vault key. Its
                // body is then opened with the vault key alone.
                if (!header.vaultId.contentEquals(VaultCrypto.vaultId(vaultKey))) return MergeOutcome.OtherVault
                try {
                    VaultCrypto.decryptBody(remote, vaultKey)
                } catch (e: Exception) {
                    return MergeOutcome.Unreadable
                }
            } else {
                // an older file must have our salt and iterations
                if (!header.salt.contentEquals(ownSalt) || header.iterations != iterations)
                    return MergeOutcome.OtherVault
                try {
                    VaultCrypto.decrypt(remote, key)
                } catch (e: Exception) {
                    return MergeOutcome.OtherVault
                }
            }
            try {
                migrateVault(decode(plaintext))
            } catch (e: Exception) {
                return MergeOutcome.Unreadable
            } finally {
                plaintext.fill(0)
            }
        }

        // Merges against the current clock; with nothing remote, the local state is used as is.
        val merged = remoteData?.let { VaultMerge.merge(local, it, clock()) } ?: local
        try {
            val plaintext = encode(merged)
            val bytes = VaultCrypto.encrypt(
                plaintext, key, vaultKey,
                salt = ownSalt, iterations = iterations,
            )
            // round trip before touching the file
            val decrypted = VaultCrypto.decrypt(bytes, key)
            try {
                if (!decrypted.contentEquals(plaintext)) return MergeOutcome.Failed
            } finally {
                decrypted.fill(0)
                plaintext.fill(0)
            }
            // The file is swapped only when the merge changed the local state. The third flag is
            // true whenever the result differs from the remote content, including when the remote
            // was empty.
            val changed = merged != local
            if (changed) {
                if (!atomicSwapVaultFile(bytes)) return MergeOutcome.Failed
                _vault.value = merged
            }
            return MergeOutcome.Merged(bytes, changed, merged != remoteData)
        } catch (e: Exception) {
            return MergeOutcome.Failed
        }
    }

    override fun applyFromSync(merged: ByteArray, snapshotRevision: Long): ApplyOutcome =
        exclusively {
            adoptOutsideChanges()
            // Only while the local file hasn't changed since the snapshot.
            if (revision != snapshotRevision) return ApplyOutcome.ChangedMeanwhile
            val header = VaultCrypto.parseHeader(merged)
            // Only v2 bytes with kdfId 1 are accepted.
            if (header == null || header.version != VaultCrypto.VERSION || header.kdfId != VaultCrypto.KDF_PBKDF2)
                return ApplyOutcome.Invalid
            val own: ByteArray?
            val toCommit: ByteArray
            // With no local file the merged bytes are committed as they are, and the result
            // reports created.
            if (!file.exists()) {
                own = null
                toCommit = merged
            } else {
                val current = file.readBytes()
                val currentHeader = VaultCrypto.parseHeader(current)
                    ?: return ApplyOutcome.Invalid
                if (currentHeader.version == VaultCrypto.VERSION) {
                    if (!currentHeader.vaultId.contentEquals(header.vaultId))
                        return ApplyOutcome.OtherVault
                    own = current
                    // For a v2 local file of the same vault id, the bytes to commit come from
                    // VaultCrypto.combine applied to the current file and the merged bytes.
                    toCommit = VaultCrypto.combine(current, merged)
                } else {
                    // an older local file must have the same salt and iterations
                    if (!currentHeader.salt.contentEquals(header.salt)
                        || currentHeader.iterations != header.iterations
                    ) return ApplyOutcome.OtherVault
                    own = current
                    toCommit = merged
                }
            }
            // While unlocked, the bytes about to be committed must open and
            // decode before the swap.
            val key = session.keyBytesOrNull()
            // The bytes to commit are checked only while unlocked. A locked instance commits them
            // without opening them.
            val opened = if (_unlocked.value && key != null) {
                try {
                    VaultCrypto.open(toCommit, key)
                } catch (e: Exception) {
                    return ApplyOutcome.Invalid
                }
            } else null
            val data: VaultData? = try {
                // The decoded and migrated data is held back until the swap has succeeded.
                opened?.let { migrateVault(decode(it.plaintext)) }
            } catch (e: Exception) {
                opened?.vaultKey?.fill(0)
                return ApplyOutcome.Invalid
            } finally {
                opened?.plaintext?.fill(0)
            }
            if (!atomicSwapVaultFile(toCommit)) {
                opened?.vaultKey?.fill(0)
                return ApplyOutcome.Failed
            }
            if (opened != null && data != null && key != null) {
                // The session keeps the same password key and takes the vault key from the
                // committed bytes. Only then is the vault state replaced.
                session.store(key, opened.vaultKey)
                _vault.value = data
            }
            ApplyOutcome.Applied(created = own == null)
        }

    /**
     * Encrypts [plaintext] under the session keys and swaps it in atomically;
     * does nothing while the keys are missing.
     */
    private fun writeVaultBytes(plaintext: ByteArray) {
        // Returns silently when the password key, the vault key or the salt is missing, which is
        // the case while locked.
        val key = session.keyBytesOrNull() ?: return
        val vaultKey = session.vaultKeyOrNull() ?: return
        val s = salt ?: return
        val bytes = VaultCrypto.encrypt(
            plaintext, key, vaultKey,
            salt = s, iterations = iterations,
        )
        if (!atomicSwapVaultFile(bytes)) {
            // Mutations let this exception reach their caller. The migration paths wrap it in
            // runCatching.
            throw IOException("Could not replace the vault file atomically")
        }
    }

    /**
     * Replaces the vault file atomically through [tmpFile]; on success bumps
     * [revision] and remembers the new content.
     */
    private fun atomicSwapVaultFile(newBytes: ByteArray): Boolean = synchronized(lock) {
        // synchronized on lock is re-entrant, so calls from inside exclusively do not block. Only
        // a successful replace moves revision and the known digest.
        file.replaceAtomically(newBytes, tmpFile).also { replaced ->
            if (replaced) {
                revision += 1
                know(newBytes)
            }
        }
    }

    private fun know(bytes: ByteArray) {
        // The digest is kept only under sharing, since adoptOutsideChanges reads it only then.
        if (sharing != null) knownDigest = Crypto.sha256(bytes)
    }

    /**
     * Runs [block] under [lock] and, when sharing is active, under the
     * cross-process hold — re-entrant, so operations can nest.
     */
    private inline fun <T> exclusively(block: () -> T): T {
        return synchronized(lock) {
            val crossProcess = sharing
            if (crossProcess == null) block()
            else {
                // Only the outermost call takes the hold. The depth moves once the hold is taken,
                // so a hold that throws leaves it at 0.
                if (heldDepth == 0) crossProcess.hold()
                heldDepth++
                try {
                    block()
                } finally {
                    // Runs in finally, so the hold is released even when the block throws or
                    // returns early.
                    if (--heldDepth == 0) crossProcess.release()
                }
            }
        }
    }

    /** Adopts what another process wrote to the file. */
    override fun refreshFromFile() {
        exclusively { adoptOutsideChanges() }
    }

    /** Counts a change made by another process. */
    fun countChangeOfAnotherProcess() {
        // Only moves the counter; nothing is reloaded from the file.
        _localChanges.value += 1
    }

    /**
     * Under sharing, merges in what another process wrote to the file since
     * this instance last saw it. Returns false when the session no longer fits
     * the file or its content can't be decoded; the vault is then locked.
     */
    private fun adoptOutsideChanges(): Boolean {
        // Without sharing no other writer is expected, so there is nothing to adopt.
        if (sharing == null) return true
        val bytes = if (file.exists()) file.readBytes() else null
        // A missing file hashes to an empty array, so another process deleting the file counts as
        // a change.
        val digest = bytes?.let(Crypto::sha256) ?: ByteArray(0)
        val known = knownDigest
        // Updated before merging, so the next call compares against the file as seen now.
        knownDigest = digest
        // A null known digest, after construction or deleteVault, only records the state and
        // adopts nothing.
        if (known != null && !known.contentEquals(digest)) {
            revision += 1 // the other process swapped while we were away
            // While locked the outside write only bumps revision.
            if (!_unlocked.value) return true
            val sessionKey = session.keyBytesOrNull()
            val currentVaultKey = session.vaultKeyOrNull()
            val opened = try {
                if (bytes == null || sessionKey == null || currentVaultKey == null) null
                else VaultCrypto.open(bytes, sessionKey)
            } catch (e: Exception) {
                null // another vault or foreign bytes
            }
            // The password key may open the file while the vault key differs. That also counts as
            // a different vault and locks.
            if (opened == null || !opened.vaultKey.contentEquals(currentVaultKey)) {
                opened?.vaultKey?.fill(0)
                opened?.plaintext?.fill(0)
                lock() // the key no longer fits this file
                return false
            }
            // Merge in memory; persist when the result differs from the file's content.
            try {
                val theirs = migrateVault(decode(opened.plaintext))
                val ours = _vault.value
                val merged = VaultMerge.merge(ours, theirs, clock())
                _vault.value = merged
                // The change is counted when the merge altered this instance's state.
                if (merged != ours) _localChanges.value += 1
                // Written back only when the merge holds something the file lacks. The write goes
                // through atomicSwapVaultFile, which refreshes knownDigest.
                if (merged != theirs) persist(merged)
            } catch (e: Exception) {
                lock() // undecodable content
                return false
            } finally {
                // The opened key and plaintext are wiped on success and on failure.
                opened.vaultKey.fill(0)
                opened.plaintext.fill(0)
            }
        }
        return true
    }

    companion object {
        const val VAULT_FILE = "vault.enc"

        /** `vault.enc.<process>.tmp` — the staging file of one process. */
        private fun tmpName(process: String) = "$VAULT_FILE.$process.tmp"
    }
}
