/*
 * Links sync to a computer through a helper app's Bluetooth channel, either by serving incoming
 * connections in an endless loop or by dialing out on demand. Both paths turn BluetoothUnavailable
 * into SyncUnavailable through blockerOf. With a manual mutex, connect locks it before dialing and
 * releases it only on failure or when the wrapped link closes, while each served conversation runs
 * inside withLock. A count of running listeners drives the listening StateFlow.
 */
package com.syrenex.sync

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A [ComputerSync] that reaches the computer through a helper app's Bluetooth link, started by the
 * injected [BleHelperStarter]. The wire side of the channel lives in [BluetoothHelperLink].
 *
 * If a [manual] mutex is given, a connection made by [connect] and a conversation served by the
 * [listener] hold it, so only one of them runs at a time.
 */
abstract class HelperSync(
    private val bluetooth: BleHelperStarter,
    override final val pairings: PairingStore,
    override final val auto: AutoSyncSwitch? = null,
    private val manual: Mutex? = null,
    log: ((String) -> Unit)? = null,
) : ComputerSync {
    // Log lines from connecting and from listening, told apart by their prefix.
    private val notes = log?.let { { s: String -> it("sync now: $s") } }
    private val found = log?.let { { s: String -> it("found: $s") } }

    // Counts the listeners that are running, so [getListening] is true while any of them is going.
    private val countLock = Any()
    /**
     * Guarded by countLock and changed only through listeners(delta), so overlapping listen calls
     * cannot lose an update.
     */
    private var listeners = 0
    private val listeningNow = MutableStateFlow(false)
    fun getListening(): StateFlow<Boolean> = listeningNow

    /** Rides the helper app's channel, which brings its own Bluetooth. Nothing of the phone's to check. */
    override fun blocker(): SyncBlocker? = null

    override val listener: ComputerListener =
        object : ComputerListener {
            override suspend fun listen(onConnection: suspend (ComputerLink) -> Unit) {
                // A conversation holds the manual lock, if there is one, so it never runs beside a
                // connection made by [connect].
                listeners(+1)
                try {
                    // The loop ends only when serve, onConnection or cancellation throws; the
                    // outer finally then lowers the count.
                    while (true) {
                        found?.invoke("waiting")
                        val link =
                            try {
                                BluetoothHelperLink.serve(bluetooth, found)
                            } catch (turnedOff: BluetoothUnavailable) {
                                // Any state other than "off" or "unauthorized" becomes
                                // SyncBlocker.UNSUPPORTED.
                                throw SyncUnavailable(blockerOf(turnedOff.state))
                            }
                        found?.invoke("a computer connected, packets of ${link.packetSize}")
                        try {
                            if (manual != null) manual.withLock { onConnection(link) } else onConnection(link)
                        } finally {
                            // The trim drops the trailing space when lastProblem prints as empty.
                            found?.invoke("done: sent ${link.bytesSent}, received ${link.bytesReceived} ${link.lastProblem}".trim())
                            // Runs even when onConnection throws, so each served link is closed
                            // before the next wait or before the exception leaves the loop.
                            link.close()
                        }
                    }
                } finally {
                    listeners(-1)
                }
            }
        }

    /**
     * Connects to the computer through the helper app, holding the manual lock, if there is one,
     * until the returned link is closed.
     */
    override suspend fun connect(timeoutMillis: Long): ComputerLink {
        // Taken before dialing, so while a served conversation holds the lock, connect waits for
        // it to end. Each catch below releases it on failure; on success only the wrapper's close
        // releases it.
        manual?.lock()
        try {
            val link = BluetoothHelperLink.connect(bluetooth, timeoutMillis, notes)
            // Hand the manual lock back when the link closes, so the conversation holds it and any
            // other waiter queues behind.
            return if (manual == null) link else object : ComputerLink by link {
                override fun close() {
                    // The unlock sits in finally so a close that throws still frees the lock.
                    try { link.close() } finally { manual.unlock() }
                }
            }
        } catch (turnedOff: BluetoothUnavailable) {
            manual?.unlock()
            throw SyncUnavailable(blockerOf(turnedOff.state))
        } catch (timedOut: TimeoutCancellationException) {
            // No computer answered within the timeout.
            manual?.unlock()
            throw PhoneNotFound()
        } catch (other: Throwable) {
            // Caught after the timeout case, which is also a Throwable; any other failure,
            // cancellation included, still releases the lock and is rethrown unchanged.
            manual?.unlock()
            throw other
        }
    }

    /** Maps the helper's Bluetooth state to what keeps syncing from working. */
    private fun blockerOf(state: String): SyncBlocker =
        when (state) {
            "off" -> SyncBlocker.BLUETOOTH_OFF
            "unauthorized" -> SyncBlocker.PERMISSION
            else -> SyncBlocker.UNSUPPORTED
        }

    private fun listeners(delta: Int) {
        synchronized(countLock) {
            listeners += delta
            // With two listeners running, the first to stop leaves the count at 1 and the value
            // true; the second brings it to 0 and false.
            listeningNow.value = listeners > 0
        }
    }
}
