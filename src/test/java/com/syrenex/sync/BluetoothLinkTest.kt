/*
 * Connects a served link and a watcher link by id over the in-memory Air. Frames far larger than
 * Air's 20-byte packets cross whole in both directions.
 */
package com.syrenex.sync

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class BluetoothLinkTest {
    @Test
    fun watcherLinkAndServedLinkCarryWholeFramesBothWays() = runBlocking {
        val air = Air()
        val id = UUID.randomUUID()
        val serving = async(Dispatchers.Default) { BluetoothHelperLink.serve(air, ids = listOf(id)) }
        // Polls until SERVE has registered the id, because Air answers CONNECT_TO with FAILED when
        // nobody serves that id.
        while (!air.serves(id)) delay(10)
        val link = BluetoothWatcher.start(air).connectTo(id)
        val served = serving.await()

        // At 20 bytes per packet, 1000 bytes take at least 50 packets, so the frame must be split
        // on send and joined again on receive.
        val offer = ByteArray(1000) { it.toByte() }
        link.send(offer)
        assertContentEquals(offer, served.receive())
        val verdict = ByteArray(50) { (it * 3).toByte() }
        served.send(verdict)
        assertContentEquals(verdict, link.receive())
    }
}
