/*
 * Passes the entered password to the repository's encrypted export, yielding bytes or null.
 */
package com.syrenex

internal suspend fun exportVaultBytes(
    repository: VaultRepository,
    entered: String,
): ByteArray? = repository.exportEncryptedVault(entered)
