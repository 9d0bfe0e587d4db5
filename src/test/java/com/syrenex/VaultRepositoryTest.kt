/*
 * Exercises JsonFileVaultRepository over real files in a temporary folder: lock and unlock, edits
 * and a new master password read back by a fresh repository, backup restore, a field-wise merge of
 * two copies, a lock arriving mid-write, a retried cross-process hold and category repair.
 * Persistence is shown by opening a second repository over the same file; timing and sharing are
 * steered by an injected clock or VaultSharing.
 */
package com.syrenex

import com.syrenex.sync.VaultMerge
import com.syrenex.sys.DataFile
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class VaultRepositoryTest {
    private val dir: File = Files.createTempDirectory("vault").toFile()

    /** A repository over a vault file in a folder that does not exist yet, with its own session keys. */
    private fun repository(name: String = "vault.enc") =
        JsonFileVaultRepository(File(dir, "data/$name"), SessionKeys())

    private val login = LoginItem("Mail", "ann", "s3cret", "mail.example.org", "")

    @Test
    fun createLockAndUnlock() {
        val repository = repository()
        repository.createVault("correct horse")
        repository.upsertLogin(null, login)
        repository.lock()
        assertFalse(repository.unlocked.value)
        // Locking leaves an empty logins list in memory rather than the stored one.
        assertEquals(emptyList(), repository.vault.value!!.logins)
        assertFalse(repository.unlock("wrong horse"))
        assertFalse(repository.unlocked.value)
        assertTrue(repository.unlock("correct horse"))
        assertEquals(listOf("Mail"), repository.vault.value!!.logins.map { it.name })
    }

    @Test
    fun editSurvivesReopeningTheFile() {
        repository().apply {
            createVault("pw", listOf(Category(name = "Work")))
            upsertLogin(null, login)
            upsertLogin(login, login.copy(password = "changed"))
        }
        val reopened = repository()
        assertTrue(reopened.unlock("pw"))
        val data = reopened.vault.value!!
        assertEquals(listOf("changed"), data.logins.map { it.password })
        assertEquals(listOf("Work"), data.categories.map { it.name })
    }

    @Test
    fun changeMasterPassword() {
        val repository = repository()
        repository.createVault("old")
        repository.upsertLogin(null, login)
        // A wrong current password is refused before anything is rewritten; the reopened
        // repository then proves only the new password opens the file.
        assertEquals(ChangeMasterResult.WRONG_CURRENT, repository.changeMasterPassword("nope", "new"))
        assertEquals(ChangeMasterResult.SUCCESS, repository.changeMasterPassword("old", "new"))
        val reopened = repository()
        assertFalse(reopened.unlock("old"))
        assertTrue(reopened.unlock("new"))
        assertEquals(listOf("Mail"), reopened.vault.value!!.logins.map { it.name })
    }

    @Test
    fun backupRestoresIntoAFreshRepository() {
        val source = repository()
        source.createVault("pw")
        source.upsertLogin(null, login)
        val backup = source.exportEncryptedVault("pw")!!

        val fresh = repository("other.enc")
        fresh.createVault("fresh")
        assertEquals(RestoreResult.WRONG_PASSWORD, fresh.restoreFromBackup(backup, "wrong"))
        // Ten bytes that are no backup are told apart from a real backup opened with a wrong
        // password.
        assertEquals(RestoreResult.INVALID_FILE, fresh.restoreFromBackup(ByteArray(10), "pw"))
        assertEquals(RestoreResult.SUCCESS, fresh.restoreFromBackup(backup, "pw"))
        assertEquals(listOf("Mail"), fresh.vault.value!!.logins.map { it.name })
    }

    @Test
    fun heartSetLaterWinsOverARecordEditedLaterOnTheOtherCopy() {
        var now = 100L
        // The clock reads the local now, so the test decides when the favorite is set (200) while
        // the other copy's edit carries modifiedAt 300.
        val hearted = JsonFileVaultRepository(File(dir, "a/vault.enc"), SessionKeys(), clock = { now })
        hearted.createVault("pw")
        hearted.upsertLogin(null, login)
        // Both repositories start from the same vault; the copy has its own session keys and must
        // be unlocked.
        File(dir, "a/vault.enc").copyTo(File(dir, "b/vault.enc"))
        val edited = JsonFileVaultRepository(File(dir, "b/vault.enc"), SessionKeys())
        assertTrue(edited.unlock("pw"))

        now = 200
        hearted.setFavorite(login.id, true)
        edited.upsertLogin(login, login.copy(password = "changed", modifiedAt = 300))
        // Merged at 400, the result keeps the edited password and the favorite set on the other
        // copy, so these fields are not taken together from the record with the newer modifiedAt.
        val merged = VaultMerge.merge(edited.vault.value!!, hearted.vault.value!!, 400).logins.single()
        assertEquals("changed" to true, merged.password to merged.favorite)
    }

    @Test
    fun lockDuringAChangeWaitsForItsWrite() {
        var lockMidChange = false
        lateinit var locker: Thread
        lateinit var repository: JsonFileVaultRepository
        // The clock is read inside setFavorite; there it starts a thread that locks and waits up
        // to 300 ms, giving the lock the chance to land while the change is running.
        repository = JsonFileVaultRepository(File(dir, "data/vault.enc"), SessionKeys(), clock = {
            if (lockMidChange) {
                lockMidChange = false
                locker = thread { repository.lock() }.also { it.join(300) }
            }
            200L
        })
        repository.createVault("pw")
        repository.upsertLogin(null, login)
        lockMidChange = true
        repository.setFavorite(login.id, true)
        locker.join()
        // Locked after the change, yet the reopened vault holds the favorite, so the lock waited
        // for the write.
        assertEquals(emptyList(), repository.vault.value!!.logins)
        assertTrue(repository.unlock("pw"))
        assertTrue(repository.vault.value!!.logins.single().favorite)
    }

    @Test
    fun aCrossProcessHoldThatFailedIsTakenAgain() {
        var holds = 0
        // hold throws on its first call only; holds counts every call.
        val sharing = object : VaultSharing {
            override fun getProcess() = "a"
            override fun getOthers() = emptyList<String>()
            override fun hold() {
                if (holds++ == 0) throw IOException("held elsewhere")
            }
            override fun release() {}
        }
        val repository = JsonFileVaultRepository(DataFile(File(dir, "data/vault.enc")), SessionKeys(), sharing)
        // The first hold fails, and deleteVault passes that IOException on.
        assertFailsWith<IOException> { repository.deleteVault() }
        repository.createVault("pw")
        val afterCreate = holds
        repository.upsertLogin(null, login)
        // One change takes the hold exactly once more after creation, after the first hold had
        // failed.
        assertEquals(afterCreate + 1, holds)
    }

    /**
     * The timeout fails the test if repairing the alternating ids does not finish.
     */
    @Test(timeout = 5_000)
    fun sameNamedCategoriesUnderAlternatingIdsKeepTheNewest() {
        val older = Category("Work", id = "a", modifiedAt = 1)
        val data = VaultData(
            logins = listOf(login.copy(category = "Work", categoryId = "b")),
            categories = listOf(older, Category("Work", id = "b", modifiedAt = 2), older.copy(modifiedAt = 3)),
        )
        // Categories "a" at 1, "b" at 2 and "a" at 3 share the name Work; the newest is "a", so
        // the login moves from "b" to "a" and "b" is recorded as deleted.
        val repaired = normalizeCategories(data, 9)
        assertEquals(listOf("a"), repaired.logins.map { it.categoryId })
        assertEquals(listOf("b"), repaired.deleted.map { it.id })
    }
}
