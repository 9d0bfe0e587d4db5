/*
 * Loads the bundled list at most once and shares it. A volatile read skips the lock once the list
 * is set, and the check repeated under the Mutex stops concurrent first callers from each parsing
 * the file.
 */
package com.syrenex.autofill

import com.syrenex.res.Res
import org.jetbrains.compose.resources.ExperimentalResourceApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Shared, lazily-loaded Public Suffix List for the engine's domain matching. */
object PublicSuffixes {
    private const val FILE = "files/public_suffix_list.dat"
    private val mutex = Mutex()
    @Volatile private var list: PublicSuffixList? = null

    @OptIn(ExperimentalResourceApi::class)
    suspend fun get(): PublicSuffixList {
        list?.let { return it }
        return mutex.withLock {
            list?.let { return it }
            PublicSuffixList(Res.readBytes(FILE).decodeToString()).also { list = it }
        }
    }
}
