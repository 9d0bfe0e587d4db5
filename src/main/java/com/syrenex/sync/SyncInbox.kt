/*
 * Stores received encrypted sync payloads on disk, one file per pairing, to be picked up later.
 * Every method takes the same lock, so holding, listing and removing never interleave.
 */
package com.syrenex.sync

import com.syrenex.sys.DataDir
import java.io.IOException

/**
 * Holding pen for sync enclosures kept as they arrived, still encrypted, one
 * `<id>.enc` file per pairing id.
 */
class SyncInbox(private val dir: DataDir) {

    /** One held enclosure: whose, and the encrypted bytes exactly as received. */
    class Held(val pairingId: String, val bytes: ByteArray)

    /**
     * Hold [file] for [pairingId], atomically: the bytes land complete or not at
     * all. One slot per pairing, replaced wholesale.
     */
    fun hold(pairingId: String, file: ByteArray) = synchronized(lock) {
        /**
         * Only hex ids reach the file name, so no separators or dots can enter it.
         */
        require(ID.matches(pairingId)) { "pairing id" }
        dir.create()
        /**
         * A false return from the atomic replace fails the hold instead of writing in place.
         */
        if (!dir.file("$pairingId$SUFFIX").replaceAtomically(file)) {
            throw IOException("no atomic move")
        }
    }

    /** Everything held, oldest first; files that are not ours or cannot be read are skipped. */
    fun held(): List<Held> = synchronized(lock) {
        // Ordering uses modification time, so a pairing held again moves to the end.
        dir.files()
            .filter { it.name.endsWith(SUFFIX) && ID.matches(it.name.removeSuffix(SUFFIX)) }
            .sortedBy { it.lastModified() }
            .mapNotNull { file ->
                runCatching { Held(file.name.removeSuffix(SUFFIX), file.readBytes()) }.getOrNull()
            }
    }

    /** Drops whatever is held for [pairingId]. */
    fun remove(pairingId: String) = synchronized(lock) {
        // Ids that fail the pattern are ignored, not rejected.
        if (ID.matches(pairingId)) dir.file("$pairingId$SUFFIX").delete()
    }

    fun isEmpty(): Boolean = held().isEmpty()

    private val lock = Any()

    companion object {
        const val DIR_NAME = "sync-inbox"
        private const val SUFFIX = ".enc"

        /** Lowercase hex, 1 to 64 characters. Anything else is not ours. */
        private val ID = Regex("[0-9a-f]{1,64}")
    }
}
