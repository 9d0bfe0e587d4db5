/*
 * Implements VaultRepository with fixed state: the vault flow holds a default VaultData, the
 * unlocked flow stays false, and every mutating call returns without effect. Calls that must
 * return something give fixed answers: both unlock methods return true, addTotpKeys returns 0,
 * password change and restore report SUCCESS, and export yields null. Nothing is stored between
 * calls, so calls can come in any order.
 */
package com.syrenex

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** No-op repository for previews: every write is ignored and every unlock succeeds. */
internal object PreviewVaultRepository : VaultRepository {
    /**
     * Nothing here writes to this flow, so collectors only ever see the one default VaultData.
     */
    private val _vault = MutableStateFlow(VaultData())
    override val vault: StateFlow<VaultData> = _vault.asStateFlow()
    /**
     * A new flow fixed at false; unlock and unlockWithKey return true without changing it.
     */
    override val unlocked: StateFlow<Boolean> = MutableStateFlow(false).asStateFlow()
    override fun unlock(password: String): Boolean = true
    override fun unlockWithKey(masterKey: ByteArray): Boolean = true
    override fun createVault(password: String, initialCategories: List<Category>) {}
    override fun importItems(logins: List<LoginItem>, cards: List<CardItem>, ids: List<IdItem>, notes: List<NoteItem>) {}
    override fun upsertNote(note: NoteItem) {}
    override fun deleteNote(id: String) {}
    override fun lock() {}
    override fun upsertLogin(original: LoginItem?, item: LoginItem) {}
    override fun addTotpKeys(keysForLogins: Map<String, String>, newLogins: List<LoginItem>) = 0
    override fun deleteLogin(item: LoginItem) {}
    override fun setFavorite(id: String, favorite: Boolean) {}
    override fun setTotpOrder(ids: List<String>) {}
    override fun upsertCard(original: CardItem?, item: CardItem) {}
    override fun deleteCard(item: CardItem) {}
    override fun upsertId(original: IdItem?, item: IdItem) {}
    override fun deleteId(item: IdItem) {}
    override fun addCategory(category: Category) {}
    override fun assignLoginsToCategory(loginIds: Set<String>, categoryName: String) {}
    override fun updateCategory(original: Category, updated: Category) {}
    override fun deleteCategory(category: Category) {}
    override fun changeMasterPassword(currentPassword: String, newPassword: String) = ChangeMasterResult.SUCCESS
    override fun exportEncryptedVault(password: String): ByteArray? = null
    override fun deleteVault() {}
    override fun restoreFromBackup(backupBytes: ByteArray, password: String) = RestoreResult.SUCCESS
}
