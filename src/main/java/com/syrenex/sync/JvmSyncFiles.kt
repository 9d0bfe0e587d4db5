package com.syrenex.sync

import com.syrenex.sys.DataDir
import com.syrenex.sys.DataFile
import java.io.File

/** A [SyncInbox] kept in the folder [dir]. */
fun SyncInbox(dir: File): SyncInbox = SyncInbox(DataDir(dir))

/**
 * The automatic sync's state, kept in [file]. [clock] gives the current time in milliseconds; it is a
 * parameter so a test can supply its own.
 */
fun AutoSyncState(
    file: File,
    clock: () -> Long = { System.currentTimeMillis() },
): AutoSyncState = AutoSyncState(
        DataFile(file),
        clock,
)

/**
 * The paired devices, kept in [file] as [PairingsJson]. [PairingStore.add] replaces an entry with
 * the same id, as [settleRole] relies on.
 */
fun PairingStore(file: File): PairingStore = object : PairingStore {
    private val data = DataFile(file)
    private val lock = Any()

    override fun pairings(): List<Pairing> = synchronized(lock) {
        if (data.exists()) PairingsJson.read(data.readText()) else emptyList()
    }

    override fun add(pairing: Pairing) = synchronized(lock) {
        save(pairings().filter { it.id != pairing.id } + pairing)
    }

    override fun remove(id: String) = synchronized(lock) {
        save(pairings().filter { it.id != id })
    }

    private fun save(list: List<Pairing>) {
        data.replaceAtomically(PairingsJson.write(list).encodeToByteArray())
    }
}
