package com.syrenex.sync

import java.util.UUID

/**
 * Bluetooth helpers within one test: CONNECT_TO reaches the helper serving that id, CONNECT the
 * first one serving any id (a listener serving none is not reached); packets of 20 bytes.
 */
class Air : BleHelperStarter {
    override val defaultName = "here"
    private val serving = LinkedHashMap<UUID, Helper>()

    fun serves(id: UUID) = synchronized(serving) { id in serving }

    inner class Helper(val onMessage: (Int, ByteArray) -> Unit) : BleHelper {
        private var peer: Helper? = null
        override val alive = true

        override fun command(type: Int, payload: ByteArray) {
            when (type) {
                BleMessage.SERVE -> if (payload.size >= 16) synchronized(serving) { serving[BleMessage.idAt(payload)] = this }
                BleMessage.CONNECT_TO -> link(synchronized(serving) { serving.remove(BleMessage.idAt(payload)) })
                BleMessage.CONNECT -> link(synchronized(serving) { serving.keys.firstOrNull()?.let { serving.remove(it) } })
                // Acknowledged before the peer sees it, as a write with response is.
                BleMessage.WRITE -> {
                    onMessage(BleMessage.WRITTEN, ByteArray(0))
                    peer!!.onMessage(BleMessage.PACKET, payload)
                }
                BleMessage.CLOSE -> peer?.onMessage(BleMessage.DISCONNECTED, ByteArray(0))
            }
        }

        private fun link(other: Helper?) {
            if (other == null) return onMessage(BleMessage.FAILED, "nobody serves".encodeToByteArray())
            peer = other
            other.peer = this
            other.onMessage(BleMessage.CONNECTED, byteArrayOf(0, 20))
            onMessage(BleMessage.CONNECTED, byteArrayOf(0, 20))
        }

        override fun close() {}
    }

    override fun start(notes: Boolean, watcher: Boolean, onMessage: (Int, ByteArray) -> Unit, onEnd: () -> Unit): BleHelper =
        Helper(onMessage)
}
