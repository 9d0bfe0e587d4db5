/*
 * Runs a Bluetooth helper and turns its numbered messages into app state. Watcher-level types
 * update the sighting, state, beacon, note and name values, and every other type goes to the one
 * open link in current. connectTo creates that link and registers it before asking the helper to
 * connect, so the helper's replies reach it. A link joins incoming packets into frames for receive
 * and splits outgoing frames into packet-size writes, each of which must be acknowledged.
 * Companion functions read beacon status strings.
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
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's view of the Bluetooth helper.
 *
 * [sightings] are watched ids seen nearby with their signal strength, [state] the helper's
 * Bluetooth state, [beacon] its beacon state, [computerName] the name the phone shows,
 * [notes] messages the helper passes on.
 *
 * [connectTo] opens one [ComputerLink] at a time; [ComputerLink.close] disconnects it and
 * frees the slot for the next one.
 */
class BluetoothWatcher private constructor(starter: BleHelperStarter) : AutoCloseable {

    class Sighting(val id: UUID, val rssi: Int)

    /**
     * tryEmit never suspends the helper callback, so once 64 sightings are waiting on a slow
     * collector, further ones are dropped, and none are kept while nobody collects.
     */
    private val seen = MutableSharedFlow<Sighting>(extraBufferCapacity = 64)
    /**
     * Stays "unknown" until a STATE message arrives, and becomes "ended" when the helper ends.
     */
    private val bluetooth = MutableStateFlow("unknown")
    private val beaconState = MutableStateFlow("")
    private val noted = MutableSharedFlow<String>(extraBufferCapacity = 16)
    private val connecting = Mutex()
    /**
     * Set by connectTo and cleared by Link.close, so at most one link receives forwarded messages.
     */
    @Volatile private var current: Link? = null

    val sightings: SharedFlow<Sighting> get() = seen
    val state: StateFlow<String> get() = bluetooth
    val beacon: StateFlow<String> get() = beaconState
    val notes: SharedFlow<String> get() = noted
    val alive: Boolean get() = helper.alive
    @Volatile var computerName: String = starter.defaultName
        private set

    /**
     * Declared after the flows and fields so they already exist when the helper starts and its
     * callbacks run onMessage and onEnd.
     */
    private val helper: BleHelper = starter.start(
        false,
        true,
        { type, payload -> onMessage(type, payload) },
        { onEnd() },
    )

    private fun onMessage(type: Int, payload: ByteArray) {
        when (type) {
            BleMessage.STATE -> bluetooth.value = payload.decodeToString() // state
            BleMessage.BEACON -> beaconState.value = payload.decodeToString() // beacon
            BleMessage.SEEN -> { // sighting: 16-byte id, then rssi
                // Payloads of any other length are ignored.
                if (payload.size == 17)
                    // The rssi byte is signed, so 0xC4 becomes -60.
                    seen.tryEmit(Sighting(BleMessage.idAt(payload), payload[16].toInt()))
            }
            BleMessage.NOTE -> noted.tryEmit(payload.decodeToString()) // note
            // A blank name is ignored and the previous name kept.
            BleMessage.NAME -> // computer name
                payload.decodeToString().trim().takeIf { it.isNotEmpty() }?.let { computerName = it }
            else -> current?.onMessage(type, payload)
        }
    }

    /**
     * Failing the current link wakes any connect, send or receive waiting on it.
     */
    private fun onEnd() {
        current?.ended("Bluetooth helper ended")
        bluetooth.value = "ended"
    }

    private fun command(type: Int, payload: ByteArray = ByteArray(0)) = helper.command(type, payload)

    /**
     * runCatching returns helper errors as a failed Result instead of throwing.
     */
    fun sendIds(ids: List<UUID>) = runCatching { command(BleMessage.BEACON_IDS, BleMessage.bytesOf(ids)) }
    fun watch(ids: List<UUID>) = runCatching { command(BleMessage.WATCH, BleMessage.bytesOf(ids)) }

    /**
     * Connects to [id] and returns the link once the helper reports it connected; fails if
     * that takes longer than [timeoutMillis] or the helper refuses.
     */
    suspend fun connectTo(id: UUID, timeoutMillis: Long = 20_000): ComputerLink = connecting.withLock {
        // The mutex only stops connects from overlapping, and this check refuses a new link while
        // an earlier one is still open.
        check(current == null) { "already connected" }
        val link = Link()
        // Registered before CONNECT_TO so the connected or error reply is routed to this link.
        current = link
        try {
            withContext(ioDispatcher) { command(BleMessage.CONNECT_TO, BleMessage.bytesOf(listOf(id))) }
            // Fails with an IOException if the helper reports an error or the link ends first.
            withTimeout(timeoutMillis) { link.connected.await() }
        } catch (failure: Throwable) {
            // Closing clears current, so a failed or timed-out connect leaves the watcher free for
            // the next attempt.
            link.close()
            throw failure
        }
        link
    }

    private inner class Link : ComputerLink {
        override val computerName get() = this@BluetoothWatcher.computerName

        /**
         * Unlimited capacity lets trySend from the helper callback always succeed until the
         * channel is closed.
         */
        private val frames = Channel<ByteArray>(Channel.UNLIMITED)
        /**
         * Holds one entry per write, true when it is acknowledged and false on an error.
         */
        private val written = Channel<Boolean>(Channel.UNLIMITED)
        val connected = CompletableDeferred<Int>()
        private val joiner = FrameJoiner()
        private val sending = Mutex()
        @Volatile private var packetSize = 0
        @Volatile private var ended = false

        @Volatile var lastProblem = ""
            private set

        fun onMessage(type: Int, payload: ByteArray) {
            when (type) {
                BleMessage.CONNECTED -> { // connected: big-endian packet size
                    // For example, bytes 0x01 and 0x02 give 258.
                    packetSize = ((payload[0].toInt() and 0xff) shl 8) or (payload[1].toInt() and 0xff)
                    connected.complete(packetSize)
                }
                BleMessage.WRITTEN -> written.trySend(true) // write acknowledged
                BleMessage.PACKET -> { // data
                    if (BleFraming.isEnd(payload)) {
                        ended("the phone ended the connection")
                        return
                    }
                    // The joiner returns a complete frame, or null while one is still arriving,
                    // and an exception from it ends the link.
                    runCatching { joiner.add(payload)?.let { frames.trySend(it) } }
                        .onFailure { ended("bad packet") }
                }
                BleMessage.DISCONNECTED -> // disconnected
                    ended(("disconnected " + payload.decodeToString()).trim())
                BleMessage.FAILED -> { // error
                    lastProblem = payload.decodeToString()
                    written.trySend(false)
                    // Before connecting, this fails connectTo; afterwards, the false entry fails
                    // the pending send.
                    if (!connected.isCompleted) connected.completeExceptionally(IOException(lastProblem))
                }
            }
        }

        fun ended(why: String) {
            // Only the first call has any effect, and its reason becomes lastProblem unless an
            // error message is already stored.
            if (ended) return
            ended = true
            if (lastProblem.isEmpty()) lastProblem = why
            frames.close()
            written.close()
            connected.completeExceptionally(IOException(why))
        }

        /**
         * The lock keeps packets of different frames from interleaving, so each acknowledgement
         * belongs to the right write.
         */
        override suspend fun send(frame: ByteArray) = sending.withLock {
            val size = connected.await()
            withContext(ioDispatcher) {
                // One framed packet at a time, each waiting at most ten seconds for its write to be
                // acknowledged, as BluetoothHelperLink.send does.
                for (packet in BleFraming.split(frame, size.coerceIn(BleFraming.MIN_PACKET, BleFraming.MAX_PACKET))) {
                    command(BleMessage.WRITE, packet)
                    // Throws when the channel has been closed by ended.
                    if (!withTimeout(10_000) { written.receive() }) throw IOException(lastProblem)
                }
            }
        }

        /**
         * Throws once the link has ended and the frames already received have been taken.
         */
        override suspend fun receive(): ByteArray = frames.receive()

        /**
         * Sends an end frame if connected and waits up to 1.5 s for its acknowledgement, then
         * disconnects and frees the watcher for the next link.
         */
        override fun close() {
            // The end frame is sent only after a connection reported its packet size and while the
            // link is still open.
            if (packetSize > 0 && !ended) {
                runCatching {
                    command(BleMessage.WRITE, BleFraming.END)
                    // Blocks the calling thread for at most 1.5 s.
                    runBlocking { withTimeoutOrNull(1500) { written.receive() } }
                }
            }
            // Disconnect is always requested, and its failure is ignored.
            runCatching { command(BleMessage.CLOSE) }
            ended("closed")
            // The identity check keeps a stale link from clearing a newer one.
            if (current === this) current = null
        }
    }

    override fun close() = helper.close()

    companion object {
        fun start(starter: BleHelperStarter) = BluetoothWatcher(starter)

        private fun isOn(status: String) = status == "on" || status == "on, without all its data"

        /**
         * The number of statuses that are on, when the beacon lists several, at least one is on
         * and one of them starts with `Aborted`; otherwise null.
         */
        fun fitting(beacon: String): Int? {
            // For example, "on; Aborted x" gives two parts and one that is on, and a part starts
            // with Aborted, so the result is 1. A single status always gives null.
            val parts = beacon.split("; ")
            val onCount = parts.count(::isOn)
            if (parts.size <= 1 || onCount == 0) return null
            return onCount.takeIf { parts.any { it.startsWith("Aborted") } }
        }

        /** True when the beacon is empty or every `; `-separated status in it is on. */
        fun allOn(beacon: String) =
            beacon.isEmpty() || beacon.split("; ").all(::isOn)

        /** True when the radio is off, unauthorized or unsupported. */
        fun radioOff(beacon: String) =
            beacon == "off" || beacon == "unauthorized" || beacon.startsWith("unsupported")
    }
}
