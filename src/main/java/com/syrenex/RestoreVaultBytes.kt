/*
 * Passes the backup bytes and entered password to the repository's restore.
 */
package com.syrenex

internal suspend fun restoreVaultBytes(
    repository: VaultRepository,
    bytes: ByteArray,
    entered: String,
): RestoreResult = repository.restoreFromBackup(bytes, entered)
