/*
 * Runs sync sessions between devices that each keep their files in a temporary folder and talk
 * over in-memory links. One test pairs two devices, hands a whole vault to an empty device, merges
 * edits both ways, and holds data for a locked device until it unlocks. The other tests check
 * three things: differing codes leave both sides failed, a server not open to pairing leaves both
 * sides failed, and switching auto sync on and off starts and closes its Bluetooth helper. Each
 * server runs in async while the client runs on the test coroutine, so the two advance in turn as
 * each waits on its channel.
 */
package com.syrenex.sync

import com.syrenex.JsonFileVaultRepository
import com.syrenex.LoginItem
import com.syrenex.SessionKeys
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

class SyncSessionTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own temporary
     * folder.
     */
    private val dir: File = Files.createTempDirectory("sync").toFile()

    /** One device: its vault and its paired devices, in its own folder. */
    private inner class Device(name: String) {
        // Each device has its own SessionKeys, so nothing is shared between the two vaults except
        // what a sync carries.
        val vault = JsonFileVaultRepository(File(dir, "$name/vault.enc"), SessionKeys())
        val pairings = PairingStore(File(dir, "$name/pairings.json"))
        val inbox = SyncInbox(File(dir, "$name/${SyncInbox.DIR_NAME}"))
    }

    /** Two ends of a link that hands whole frames across in memory. */
    private class MemoryLink(val out: Channel<ByteArray>, val inbound: Channel<ByteArray>) : SyncLink {
        override suspend fun send(frame: ByteArray) = out.send(frame)
        override suspend fun receive(): ByteArray = inbound.receive()
    }

    private fun links(): Pair<SyncLink, SyncLink> {
        // Unlimited channels never suspend on send, so one side can write several frames before
        // the other reads any.
        val ab = Channel<ByteArray>(Channel.UNLIMITED)
        val ba = Channel<ByteArray>(Channel.UNLIMITED)
        // The channels are crossed: what one end sends is what the other end receives.
        return MemoryLink(ab, ba) to MemoryLink(ba, ab)
    }

    /**
     * Sorted so the assertions don't depend on merge order.
     */
    private fun names(device: Device) = device.vault.vault.value.logins.map { it.name }.sorted()

    @Test
    fun pairReceiveMergeEditsAndHoldWhileLocked() = runBlocking {
        val computer = Device("computer")
        computer.vault.createVault("pw")
        computer.vault.upsertLogin(null, LoginItem("Mail", "ann", "s3cret", "mail.example.org", ""))
        val fresh = Device("fresh")

        // Pair (both sides see the same code) and hand the whole vault to the fresh device.
        var codes = listOf<String>()
        val (a, b) = links()
        val server = async {
            // Only this first session passes receive = true and a confirm callback, because the
            // fresh device has no vault yet and is not paired.
            SyncServer(b, fresh.vault, fresh.pairings, "Fresh", receive = true)
                .serve { code -> codes = codes + code; true }
        }
        val client = SyncClient(a, computer.vault, computer.pairings, "Computer")
            .pairAndSync { code -> codes = codes + code; true }
        val received = assertIs<SyncResult.Synced>(server.await())
        assertIs<SyncResult.Synced>(client)
        assertTrue(received.vaultCreated && received.newlyPaired)
        // Both confirm callbacks append the code they were shown, so exactly one distinct value
        // means both sides displayed the same code.
        assertEquals(1, codes.toSet().size)
        assertEquals(computer.pairings.pairings().map { it.id }, fresh.pairings.pairings().map { it.id })
        assertEquals("Computer", fresh.pairings.pairings().single().peerName)
        // The received vault opens with the computer's password.
        assertTrue(fresh.vault.unlock("pw"))
        assertEquals(listOf("Mail"), names(fresh))

        // Edits on both sides meet in the next sync, in both vaults.
        computer.vault.upsertLogin(null, LoginItem("Bank", "ann", "b4nk", "bank.example.org", ""))
        fresh.vault.upsertLogin(null, LoginItem("Shop", "ann", "sh0p", "shop.example.org", ""))
        val (c, d) = links()
        val answer = async { SyncServer(d, fresh.vault, fresh.pairings, "Fresh").serve() }
        val synced = assertIs<SyncResult.Synced>(SyncClient(c, computer.vault, computer.pairings, "Computer").sync())
        assertIs<SyncResult.Synced>(answer.await())
        // Each side added one login since the last session, so each reports a change on its own
        // side and on the other.
        assertTrue(synced.changedHere && synced.changedThere)
        assertEquals(listOf("Bank", "Mail", "Shop"), names(computer))
        assertEquals(listOf("Bank", "Mail", "Shop"), names(fresh))

        // A locked device keeps what the other sends in its inbox and merges it on unlock.
        fresh.vault.lock()
        computer.vault.upsertLogin(null, LoginItem("Club", "ann", "c1ub", "club.example.org", ""))
        val (e, f) = links()
        // With its vault locked, the server is given its inbox. Both ends then report held instead
        // of merging.
        val holding = async { SyncServer(f, fresh.vault, fresh.pairings, "Fresh", fresh.inbox).serve() }
        val kept = assertIs<SyncResult.Synced>(SyncClient(e, computer.vault, computer.pairings, "Computer", computer.inbox).sync())
        assertTrue(assertIs<SyncResult.Synced>(holding.await()).held && kept.held)
        assertTrue(fresh.vault.unlock("pw"))
        val state = AutoSyncState(File(dir, "fresh/${AutoSyncState.FILE_NAME}"))
        // mergeHeld takes the inbox, the auto-sync state file and the ids of the paired devices.
        // It returns true once the held data is merged, which adds Club and empties the inbox.
        assertTrue(mergeHeld(fresh.vault, fresh.inbox, state, fresh.pairings.pairings().map { it.id }))
        assertEquals(listOf("Bank", "Club", "Mail", "Shop"), names(fresh))
        assertTrue(fresh.inbox.isEmpty())
    }

    @Test
    fun differingCodesPairNothing() = runBlocking {
        val computer = Device("computer")
        val phone = Device("phone")
        val (a, b) = links()
        val server = async { SyncServer(b, phone.vault, phone.pairings, "Phone").serve { true } }
        val client = SyncClient(a, computer.vault, computer.pairings, "Computer").pairAndSync { false }
        assertEquals(SyncFailure.CODES_DIFFER, assertIs<SyncResult.Failed>(client).reason)
        assertEquals(SyncFailure.CODES_DIFFER, assertIs<SyncResult.Failed>(server.await()).reason)
        assertTrue(computer.pairings.pairings().isEmpty() && phone.pairings.pairings().isEmpty())
    }

    @Test
    fun pairingNeedsTheOtherSideOpenToIt() = runBlocking {
        val (a, b) = links()
        // serve() without a confirm callback means this side does not accept pairing.
        val server = async { SyncServer(b, Device("phone").vault, Device("phone").pairings, "Phone").serve() }
        val client = SyncClient(a, Device("computer").vault, Device("computer").pairings, "Computer").pairAndSync { true }
        assertEquals(SyncFailure.PAIRING_NOT_OPEN, assertIs<SyncResult.Failed>(client).reason)
        assertEquals(SyncFailure.PAIRING_NOT_OPEN, assertIs<SyncResult.Failed>(server.await()).reason)
    }

    @Test
    fun switchingAutoSyncOffClosesItsHelper() = runBlocking {
        val computer = Device("computer")
        computer.pairings.add(Pairing("p", ByteArray(32), "Phone", 0))
        val open = AtomicInteger()
        // The count goes up on start and down on close, so open tracks the helpers that have been
        // started but not yet closed.
        val bluetooth = object : BleHelperStarter {
            override val defaultName = "here"
            override fun start(notes: Boolean, watcher: Boolean, onMessage: (Int, ByteArray) -> Unit, onEnd: () -> Unit): BleHelper {
                open.incrementAndGet()
                return object : BleHelper {
                    override val alive = true
                    override fun command(type: Int, payload: ByteArray) {}
                    override fun close() { open.decrementAndGet() }
                }
            }
        }
        val scope = CoroutineScope(Dispatchers.Default)
        val auto = DesktopSync.start(File(dir, "computer"), computer.vault, computer.vault.unlocked, bluetooth, scope).auto!!
        // Polls every 20 ms. If the count never reaches n, withTimeout throws after 10 seconds and
        // the test fails.
        suspend fun helpersRunning(n: Int) = withTimeout(10_000) { while (open.get() != n) delay(20) }
        helpersRunning(1)
        auto.set(false)
        helpersRunning(0)
        auto.set(true)
        helpersRunning(1)
        auto.set(false)
        helpersRunning(0)
        // The scope is not a child of runBlocking, so the coroutines that DesktopSync started keep
        // running after the test unless they are cancelled here.
        scope.cancel()
    }
}
