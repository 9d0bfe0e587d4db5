package com.syrenex.sync

import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class BluetoothLinkTest {
    /** Helpers in one process: CONNECT_TO reaches the helper serving that id; packets of 20 bytes. */
    private class Air : BleHelperStarter {
        override val defaultName = "here"
        private val serving = HashMap<UUID, Helper>()

        fun serves(id: UUID) = synchronized(serving) { id in serving }

        inner class Helper(val onMessage: (Int, ByteArray) -> Unit) : BleHelper {
            var peer: Helper? = null
            override val alive = true

            override fun command(type: Int, payload: ByteArray) {
                when (type) {
                    BleMessage.SERVE -> synchronized(serving) { serving[BleMessage.idAt(payload)] = this }
                    BleMessage.CONNECT_TO -> {
                        val other = synchronized(serving) { serving.remove(BleMessage.idAt(payload)) }!!
                        peer = other
                        other.peer = this
                        other.onMessage(BleMessage.CONNECTED, byteArrayOf(0, 20))
                        onMessage(BleMessage.CONNECTED, byteArrayOf(0, 20))
                    }
                    BleMessage.WRITE -> {
                        peer!!.onMessage(BleMessage.PACKET, payload)
                        onMessage(BleMessage.WRITTEN, ByteArray(0))
                    }
                    BleMessage.CLOSE -> peer?.onMessage(BleMessage.DISCONNECTED, ByteArray(0))
                }
            }

            override fun close() {}
        }

        override fun start(notes: Boolean, watcher: Boolean, onMessage: (Int, ByteArray) -> Unit, onEnd: () -> Unit): BleHelper =
            Helper(onMessage)
    }

    @Test
    fun watcherLinkAndServedLinkCarryWholeFramesBothWays() = runBlocking {
        val air = Air()
        val id = UUID.randomUUID()
        val serving = async(Dispatchers.Default) { BluetoothHelperLink.serve(air, ids = listOf(id)) }
        while (!air.serves(id)) delay(10)
        val link = BluetoothWatcher.start(air).connectTo(id)
        val served = serving.await()

        val offer = ByteArray(1000) { it.toByte() }
        link.send(offer)
        assertContentEquals(offer, served.receive())
        val verdict = ByteArray(50) { (it * 3).toByte() }
        served.send(verdict)
        assertContentEquals(verdict, link.receive())
    }
}
