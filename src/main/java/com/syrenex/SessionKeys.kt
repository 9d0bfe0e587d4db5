/*
 * Holds both keys as mutable arrays that it zeroes itself; writes go through one lock, while reads
 * use volatile fields without locking.
 */
package com.syrenex

/**
 * Two session secrets held only in memory while the vault is unlocked: the
 * password key and the vault content key. Replaced keys are zeroed on [store],
 * and both are zeroed on [clear].
 */
open class SessionKeys {
    private val lock = Any()

    @Volatile
    private var retainedPasswordKey: ByteArray? = null

    @Volatile
    private var retainedVaultKey: ByteArray? = null

    /** Whether the vault is unlocked. */
    val isUnlocked: Boolean
        get() = retainedPasswordKey != null

    /** Store the unlocked session. */
    fun store(
        passwordKey: ByteArray,
        vaultKey: ByteArray,
    ) {
        synchronized(lock) {
            val previous = listOfNotNull(retainedPasswordKey, retainedVaultKey)
            retainedPasswordKey = passwordKey
            retainedVaultKey = vaultKey
            // Arrays passed in again are matched by identity and skipped, so storing the same
            // password key a second time keeps it intact.
            previous.forEach { old -> if (old !== passwordKey && old !== vaultKey) old.fill(0) }
        }
    }

    /**
     * Returns the retained array itself, so a later clear or replacing store zeroes the bytes the
     * caller holds.
     */
    fun keyBytesOrNull(): ByteArray? = retainedPasswordKey

    fun vaultKeyOrNull(): ByteArray? = retainedVaultKey

    /** Zero and discard credentials. */
    fun clear() {
        synchronized(lock) {
            retainedPasswordKey?.fill(0)
            retainedVaultKey?.fill(0)
            retainedPasswordKey = null
            retainedVaultKey = null
        }
    }
}
