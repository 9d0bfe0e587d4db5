package com.syrenex

/**
 * Unlocks the vault with an already unwrapped master key; returns whether it succeeded.
 */
internal fun loadWithKeyOk(repository: VaultRepository, masterKey: ByteArray): Boolean =
    repository.unlockWithKey(masterKey)
