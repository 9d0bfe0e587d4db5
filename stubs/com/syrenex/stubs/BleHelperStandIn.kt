/*
 * STAND-IN for the Bluetooth LE helper program (the radio's driver, which can't run here).
 *
 * It speaks the same BleMessage commands and events with the program over standard input and
 * output (type byte, four-byte big-endian length, payload) and stands for the radio over loopback
 * only: every helper started on this machine writes what it puts on the air (beacon ids, served
 * ids, its loopback port) to a small file in a shared "air" folder, refreshed each second, and
 * reads the others' files to see their beacons (SEEN). A connection (CONNECT, CONNECT_TO, SERVE)
 * is a socket on the loopback address; each WRITE goes to the peer as a PACKET and comes back
 * acknowledged as WRITTEN. It reports STATE, NAME, BEACON, DISCONNECTED and FAILED. It computes
 * nothing: pairing, encryption and merging are the program's at both ends.
 *
 * Run: java -cp <classpath> com.syrenex.stubs.BleHelperStandInKt [--name NAME]
 * The name (what the peer sees) also comes from ADYTUM_BLE_NAME; the air folder from
 * ADYTUM_BLE_AIR (default: <tmp>/adytum-air).
 */
package com.syrenex.stubs

import com.syrenex.sync.BleMessage
import com.syrenex.sync.BleMessage.BEACON
import com.syrenex.sync.BleMessage.BEACON_IDS
import com.syrenex.sync.BleMessage.CLOSE
import com.syrenex.sync.BleMessage.CONNECT
import com.syrenex.sync.BleMessage.CONNECTED
import com.syrenex.sync.BleMessage.CONNECT_TO
import com.syrenex.sync.BleMessage.DISCONNECTED
import com.syrenex.sync.BleMessage.FAILED
import com.syrenex.sync.BleMessage.NAME
import com.syrenex.sync.BleMessage.PACKET
import com.syrenex.sync.BleMessage.SEEN
import com.syrenex.sync.BleMessage.SERVE
import com.syrenex.sync.BleMessage.STATE
import com.syrenex.sync.BleMessage.WATCH
import com.syrenex.sync.BleMessage.WRITE
import com.syrenex.sync.BleMessage.WRITTEN
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val name = args.indexOf("--name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        ?: System.getenv("ADYTUM_BLE_NAME")
        ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("Computer")
    BleHelperStandIn(name).run()
}

private class BleHelperStandIn(private val name: String) {
    private val air = File(System.getenv("ADYTUM_BLE_AIR") ?: File(System.getProperty("java.io.tmpdir"), "adytum-air").path)
    private val pid = ProcessHandle.current().pid()
    // The program that started this helper: its own helpers don't see each other.
    private val owner = ProcessHandle.current().parent().map { it.pid() }.orElse(pid)
    private val own = File(air, "$pid.air")
    private val out = DataOutputStream(BufferedOutputStream(System.out))
    private val loopback = InetAddress.getLoopbackAddress()

    @Volatile private var beacons = emptyList<UUID>()
    @Volatile private var watched = emptySet<UUID>()
    @Volatile private var serving: List<UUID>? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var peer: Socket? = null
    @Volatile private var peerOut: DataOutputStream? = null
    // Counts connect attempts, so a CLOSE ends the one running.
    @Volatile private var attempt = 0
    // Set on the way out, so the air file stays deleted.
    private var gone = false

    fun run() {
        air.mkdirs()
        Runtime.getRuntime().addShutdownHook(Thread { synchronized(this) { gone = true; own.delete() } })
        emit(STATE, "on".encodeToByteArray())
        emit(NAME, name.encodeToByteArray())
        thread(isDaemon = true) { heartbeat() }
        val input = DataInputStream(BufferedInputStream(System.`in`))
        try {
            while (true) {
                val type = input.read()
                if (type < 0) break
                val payload = ByteArray(input.readInt())
                input.readFully(payload)
                command(type, payload)
            }
        } catch (_: IOException) {
        }
        hangUp()
        exitProcess(0)
    }

    private fun command(type: Int, payload: ByteArray) {
        when (type) {
            CONNECT -> connect { others -> others.filter { it.port > 0 }.sortedBy { it.serves.size }.firstOrNull() }
            CONNECT_TO -> {
                val id = ids(payload).firstOrNull() ?: return emit(FAILED, "no id".encodeToByteArray())
                connect(giveUpMillis = 15_000) { others -> others.firstOrNull { it.port > 0 && id in it.serves } }
            }
            SERVE -> serve(ids(payload))
            BEACON_IDS -> {
                beacons = ids(payload)
                writeAir()
                emit(BEACON, beacons.joinToString("; ") { "on" }.encodeToByteArray())
            }
            WATCH -> watched = ids(payload).toSet()
            WRITE -> {
                val to = peerOut ?: return emit(FAILED, "not connected".encodeToByteArray())
                try {
                    synchronized(to) {
                        to.writeByte(1); to.writeInt(payload.size); to.write(payload); to.flush()
                    }
                } catch (e: IOException) {
                    emit(FAILED, "write: ${e.message}".encodeToByteArray())
                }
            }
            CLOSE -> hangUp()
        }
    }

    /** Looks on the air for a serving helper [pick] chooses and connects to it as the central. */
    private fun connect(giveUpMillis: Long = Long.MAX_VALUE, pick: (List<Heard>) -> Heard?) {
        val mine = ++attempt
        thread(isDaemon = true) {
            val since = System.currentTimeMillis()
            while (mine == attempt && peer == null) {
                val target = pick(heard())
                if (target != null) {
                    val socket = runCatching { Socket().apply { connect(InetSocketAddress(loopback, target.port), 2_000) } }.getOrNull()
                    if (socket != null) return@thread linked(socket)
                }
                if (System.currentTimeMillis() - since > giveUpMillis) return@thread emit(FAILED, "nothing answered".encodeToByteArray())
                Thread.sleep(300)
            }
        }
    }

    /** Serves [ids] on the air as the peripheral until one central connects. */
    private fun serve(ids: List<UUID>) {
        val socket = ServerSocket(0, 1, loopback)
        server = socket
        serving = ids
        writeAir()
        thread(isDaemon = true) {
            val accepted = runCatching { socket.accept() }.getOrNull()
            serving = null
            runCatching { socket.close() }
            writeAir()
            if (accepted != null) linked(accepted)
        }
    }

    /** The link is up: packets of the peer become PACKET, its acknowledgements WRITTEN. */
    private fun linked(socket: Socket) {
        val from = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val to = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        peer = socket
        peerOut = to
        emit(CONNECTED, byteArrayOf((PACKET_SIZE shr 8).toByte(), PACKET_SIZE.toByte()))
        thread(isDaemon = true) {
            try {
                while (true) {
                    val kind = from.read()
                    if (kind < 0) break
                    val packet = ByteArray(from.readInt())
                    from.readFully(packet)
                    if (kind == 1) {
                        // Acknowledged before the program sees it, so its answer can't overtake it.
                        synchronized(to) { to.writeByte(2); to.writeInt(0); to.flush() }
                        emit(PACKET, packet)
                    } else {
                        emit(WRITTEN, ByteArray(0))
                    }
                }
            } catch (_: IOException) {
            }
            if (peer === socket) {
                peer = null
                peerOut = null
                emit(DISCONNECTED, ByteArray(0))
            }
        }
    }

    private fun hangUp() {
        attempt++
        serving = null
        runCatching { server?.close() }
        val socket = peer
        peer = null
        peerOut = null
        runCatching { socket?.close() }
        writeAir()
    }

    /** Keeps this helper's file fresh and tells the sightings of watched ids. */
    private fun heartbeat() {
        while (true) {
            writeAir()
            val looking = watched
            if (looking.isNotEmpty()) {
                for (other in heard()) for (id in other.beacons + other.serves) {
                    if (id in looking) emit(SEEN, BleMessage.bytesOf(listOf(id)) + byteArrayOf(RSSI))
                }
            }
            Thread.sleep(1_000)
        }
    }

    /** The ids packed in [bytes], 16 bytes each. */
    private fun ids(bytes: ByteArray): List<UUID> = (0 until bytes.size / 16).map { BleMessage.idAt(bytes, 16 * it) }

    private class Heard(val port: Int, val serves: List<UUID>, val beacons: List<UUID>)

    /** The other programs' helpers on the air now. */
    private fun heard(): List<Heard> = (air.listFiles() ?: emptyArray()).filter {
        it.name.endsWith(".air") && it != own && System.currentTimeMillis() - it.lastModified() < 3_000
    }.mapNotNull { file ->
        val lines = runCatching { file.readLines() }.getOrNull() ?: return@mapNotNull null
        fun field(key: String) = lines.firstOrNull { it.startsWith("$key ") || it == key }?.removePrefix(key)?.trim()
        if (field("owner")?.toLongOrNull() == owner) return@mapNotNull null
        val serves = field("serve")?.split(" ")?.filter { it.isNotEmpty() }?.map(UUID::fromString)
        Heard(if (serves != null) field("port")?.toIntOrNull() ?: 0 else 0, serves.orEmpty(), field("beacon")?.split(" ")?.filter { it.isNotEmpty() }?.map(UUID::fromString).orEmpty())
    }

    @Synchronized
    private fun writeAir() {
        if (gone) return
        val served = serving
        val text = buildString {
            appendLine("owner $owner")
            if (served != null) {
                appendLine("port ${server?.localPort ?: 0}")
                appendLine("serve " + served.joinToString(" "))
            }
            appendLine("beacon " + beacons.joinToString(" "))
        }
        runCatching {
            val tmp = File(air, "$pid.tmp")
            tmp.writeText(text)
            Files.move(tmp.toPath(), own.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun emit(type: Int, payload: ByteArray) = synchronized(out) {
        out.writeByte(type); out.writeInt(payload.size); out.write(payload); out.flush()
    }

    private companion object {
        const val PACKET_SIZE = 512
        const val RSSI: Byte = -50
    }
}
