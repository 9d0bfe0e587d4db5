/*
 * Tells the caller where imported credentials go: a new entry, an existing login by its id,
 * nowhere, or unsupported.
 */
package com.syrenex

/** Where an import's credentials land. [Exists] means the password manager is already in the
 *  vault — there is nothing to import, not even as a new section. */
sealed interface ImportTarget {
    data object New : ImportTarget
    data class Into(val loginId: String) : ImportTarget
    data object Exists : ImportTarget
    data object Unsupported : ImportTarget
}
