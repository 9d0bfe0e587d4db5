/*
 * Carries whole frames over a Bluetooth helper: connect or serve builds the link, issues a start
 * command and suspends until a message supplies the packet size, which completes connected. send
 * splits each frame into packets of that size and writes them one at a time, waiting for one
 * acknowledgement per packet. Incoming packets are reassembled by a FrameJoiner into frames queued
 * for receive. Every ending path (an end marker, a disconnect, a joiner error or the helper going
 * away) runs end once, which closes both channels and fails a pending connect so no waiter is
 * stranded.
 */
package com.syrenex.sync

import com.syrenex.sys.ioDispatcher
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A [ComputerLink] that carries frames through the Bluetooth helper, split into packets of the
 * size the helper reports.
 */
class BluetoothHelperLink private constructor(
    starter: BleHelperStarter,
    private val notes: ((String) -> Unit)?
) : ComputerLink {
    override val computerName: String
        get() = name

    /**
     * Starts as the starter's default and is replaced only by a non-blank name from a NAME message.
     */
    @Volatile
    private var name = starter.defaultName
    private val frames = Channel<ByteArray>(Channel.UNLIMITED)
    /**
     * Holds one true or false per written packet, and send takes exactly one per packet, so writes
     * and answers must stay paired.
     */
    private val written = Channel<Boolean>(Channel.UNLIMITED)
    /**
     * Completes once, with the packet size or with an error. Calls made after it has completed
     * have no effect.
     */
    private val connected = CompletableDeferred<Int>()
    private val joiner = FrameJoiner()
    private val sending = Mutex()

    @Volatile
    var packetSize = 0
        private set

    @Volatile
    var bytesSent = 0L
        private set

    @Volatile
    var bytesReceived = 0L
        private set

    @Volatile
    private var ended = false

    @Volatile
    var lastProblem = ""
        private set

    private val helper: BleHelper = starter.start(
        notes != null,
        false,
        ::onMessage,
        ::onEnd
    )

    override suspend fun send(frame: ByteArray) {
        // The lock keeps packets of two frames from interleaving, so each acknowledgement answers
        // its own packet.
        sending.withLock {
            // Rethrows if connecting failed or the link has already ended.
            val size = connected.await()
            withContext(ioDispatcher) {
                // Clamped to 20..512: a reported 600 gives 512-byte packets, and 10 gives 20-byte
                // packets.
                for (packet in BleFraming.split(frame, size.coerceIn(BleFraming.MIN_PACKET, BleFraming.MAX_PACKET))) {
                    helper.command(BleMessage.WRITE, packet)
                    // Waits at most ten seconds. A false answer comes from a FAILED message. After end,
                    // the closed channel makes receive throw as well.
                    if (!withTimeout(10_000) { written.receive() }) {
                        throw IOException("write failed: $lastProblem")
                    }
                    bytesSent += packet.size
                }
            }
        }
    }

    override suspend fun receive(): ByteArray {
        // After end closes the channel, frames already queued are still returned, then receive
        // throws.
        return frames.receive()
    }

    override fun close() {
        // The end marker is sent only on a link that connected and has not already ended.
        val live = packetSize > 0 && !ended
        // tell the other side the link is ending and wait briefly for that to be written
        if (live) runCatching {
            helper.command(BleMessage.WRITE, BleFraming.END)
            // Blocks the calling thread for at most 1.5 seconds.
            runBlocking { withTimeoutOrNull(1_500) { written.receive() } }
        }
        // Sent on every close, with failures ignored, before the helper is closed.
        runCatching { helper.command(BleMessage.CLOSE) }
        helper.close()
    }

    private fun onMessage(what: Int, payload: ByteArray) {
        if (ended) return
        when (what) {
            BleMessage.NOTE -> notes?.invoke(payload.decodeToString())

            BleMessage.STATE -> {
                val status = payload.decodeToString()
                notes?.invoke("Bluetooth $status")

                // fail a connect already waiting rather than leave it stranded
                if (status in listOf("off", "unauthorized", "unsupported")) connected
                    .completeExceptionally(BluetoothUnavailable(status))
            }

            BleMessage.CONNECTED -> {
                // Two bytes, high byte first: 0x01 and 0xF4 give 500.
                packetSize = ((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff)
                notes?.invoke("connected, packets of $packetSize")
                connected.complete(packetSize)
            }

            BleMessage.WRITTEN -> written.trySend(true)

            BleMessage.PACKET -> {
                // The end marker is checked before counting, so it never adds to bytesReceived.
                if (BleFraming.isEnd(payload)) {
                    lastProblem = "the phone ended the connection"
                    end()
                    return
                }
                bytesReceived += payload.size

                try {
                    // The joiner yields null until a frame is complete.
                    joiner.add(payload)?.let { frames.trySend(it) }
                } catch (e: Exception) {
                    // Keeps the first recorded problem.
                    if (lastProblem.isEmpty()) lastProblem = e.toString()
                    end()
                }
            }

            BleMessage.DISCONNECTED -> {
                lastProblem = ("disconnected " + payload.decodeToString()).trim()
                end()
            }

            BleMessage.FAILED -> {
                lastProblem = payload.decodeToString()
                notes?.invoke("failed: $lastProblem")
                // Releases a send waiting on a packet and fails a connect that is still pending.
                written.trySend(false)
                if (!connected.isCompleted) connected.completeExceptionally(IOException(lastProblem))
            }

            BleMessage.NAME -> {
                val reported = payload.decodeToString().trim()
                if (reported.isNotEmpty()) name = reported
            }
        }
    }

    /**
     * When the helper goes away, every waiting reader is released rather than left waiting for a
     * reply that will never come.
     */
    private fun onEnd() {
        if (lastProblem.isEmpty()) lastProblem = "the helper ended"
        end()
    }

    private fun end() {
        // Makes end run only once. Setting ended also makes onMessage drop every later message.
        if (ended) return
        ended = true
        frames.close()
        written.close()
        connected.completeExceptionally(IOException("Bluetooth helper ended: $lastProblem"))
    }

    companion object {
        suspend fun connect(
            starter: BleHelperStarter,
            timeoutMillis: Long = 30_000,
            notes: ((String) -> Unit)? = null
        ): BluetoothHelperLink = withContext(ioDispatcher) {
            // Notes reach the link only when the starter takes them, but the failure note below
            // always uses the caller's callback.
            val link = BluetoothHelperLink(starter, if (starter.takesNotes) notes else null)
            try {
                link.helper.command(BleMessage.CONNECT)
                // Bounded by timeoutMillis, unlike serve, which waits without limit.
                withTimeout(timeoutMillis) { link.connected.await() }
                link
            } catch (e: Throwable) {
                notes?.invoke("gave up: ${e::class.simpleName} ${e.message.orEmpty()}")

                // packetSize is still 0 here, so close sends no end marker.
                link.close()
                throw e
            }
        }

        suspend fun serve(
            starter: BleHelperStarter,
            notes: ((String) -> Unit)? = null,
            ids: List<UUID> = emptyList()
        ): BluetoothHelperLink = withContext(ioDispatcher) {
            val link = BluetoothHelperLink(starter, if (starter.takesNotes) notes else null)
            try {
                // Sends SERVE with the ids encoded by BleMessage, then waits for a connection.
                link.helper.command(BleMessage.SERVE, BleMessage.bytesOf(ids))
                link.connected.await()
                link
            } catch (e: Throwable) {
                notes?.invoke("gave up: ${e::class.simpleName} ${e.message.orEmpty()}")
                link.close()
                throw e
            }
        }
    }
}
