/*
 * Creates the vault from the password state's current value and the default categories.
 */
package com.syrenex

import androidx.compose.runtime.MutableState

fun createVaultOnFinish(repository: VaultRepository, defaultCategories: List<Category>, password: MutableState<String>) { repository.createVault(password.value, defaultCategories) }
