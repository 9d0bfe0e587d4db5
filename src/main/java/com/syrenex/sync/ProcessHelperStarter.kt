/*
 * Starts the Bluetooth helper program once per helper and speaks BleMessage with it over the
 * process's standard input and output. Each message either way is its type byte, a four-byte
 * big-endian payload length and the payload. The command comes from the system property
 * adytum.bleHelper or the environment variable ADYTUM_BLE_HELPER, split at white space.
 */
package com.syrenex.sync

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import kotlin.concurrent.thread

/** Runs [command] as the helper, one process for each helper started, several at once. */
class ProcessHelperStarter(
    private val command: List<String>,
    override val defaultName: String = localName(),
) : BleHelperStarter {

    override fun start(
        notes: Boolean,
        watcher: Boolean,
        onMessage: (Int, ByteArray) -> Unit,
        onEnd: () -> Unit,
    ): BleHelper {
        val process = ProcessBuilder(command + listOfNotNull("--watcher".takeIf { watcher }, "--notes".takeIf { notes }))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        val input = DataOutputStream(BufferedOutputStream(process.outputStream))
        // Events are handed over in the order they come; the end is told once the output closes.
        thread(isDaemon = true, name = "bluetooth helper ${process.pid()}") {
            try {
                val output = DataInputStream(BufferedInputStream(process.inputStream))
                while (true) {
                    val type = output.read()
                    if (type < 0) break
                    val payload = ByteArray(output.readInt())
                    output.readFully(payload)
                    onMessage(type, payload)
                }
            } catch (_: IOException) {
            }
            onEnd()
        }
        return object : BleHelper {
            override fun command(type: Int, payload: ByteArray) = synchronized(input) {
                input.writeByte(type)
                input.writeInt(payload.size)
                input.write(payload)
                input.flush()
            }

            override val alive: Boolean get() = process.isAlive

            override fun close() {
                runCatching { input.close() }
                process.destroy()
            }
        }
    }

    companion object {
        /** The starter for the helper command set for this program, or null when none is set. */
        fun fromSetting(): ProcessHelperStarter? =
            (System.getProperty("adytum.bleHelper") ?: System.getenv("ADYTUM_BLE_HELPER"))
                ?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { ProcessHelperStarter(it.split(Regex("\\s+"))) }

        private fun localName(): String =
            runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "Computer"
    }
}
