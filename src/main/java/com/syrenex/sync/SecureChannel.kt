/*
 * Wraps a SyncLink in numbered, sealed frames. sendSealed builds a clear header from the sent
 * count and seals the body under a nonce made from the send lane and that count. open checks the
 * header against the received count and decrypts. Both counts must move in step with the peer, so
 * frames must arrive in the order they were sent. A failure goes out as an abort frame of type 37
 * and ends the session by throwing Stop. When a send fails, the reason for that Stop is read from
 * an abort the peer left unread.
 */
package com.syrenex.sync

import java.util.concurrent.CancellationException

/**
 * Runs every encrypted exchange after the handshake, over one connection.
 *
 * Each frame carries a counter in a clear header that is bound to the
 * ciphertext, so a replayed or reordered frame is refused.
 */
internal class SecureChannel(
    private val link: SyncLink,
    private val sendKey: ByteArray,
    private val receiveKey: ByteArray,
    /** Both sides must draw nonces from disjoint lanes or one will reuse one. */
    private val sendLane: Int,
    private val receiveLane: Int,
) {
    companion object {
        const val TO_COMPUTER = 2
        const val TO_PHONE = 1
        const val HEAD = 2 + 8
    }

    /**
     * Counts of frames sealed and frames opened. Each is the counter the next frame in that
     * direction must carry, starting at zero.
     */
    private var sent = 0L
    private var received = 0L

    /** Seals and sends a message of [type] with [fields]. */
    suspend fun send(type: Byte, vararg fields: ByteArray) = try {
        // Any failure other than cancellation, whether from sealing or from the link, becomes a
        // Stop whose reason comes from a frame the peer left behind.
        sendSealed(type, fields)
    } catch (failure: CancellationException) {
        // Never swallow a cancellation.
        throw failure
    } catch (failure: Exception) {
        // Report the reason the other side left behind, if it left one.
        throw Stop(reasonLeftBehind())
    }

    suspend fun receive(vararg types: Byte): Message {
        val message = open(link.receive())

        // Type 37 is an abort carrying the sender's reason.
        if (message.type == Wire.FAIL) {
            throw Stop(failureOf(message.byte(0)))
        }
        // When no types are given, every message other than an abort fails here.
        if (message.type !in types) {
            fail(SyncFailure.BROKEN)
        }

        return message
    }

    /**
     * Never returns. The abort is sent on a best-effort basis, and Stop is thrown even when that
     * send failed.
     */
    suspend fun fail(reason: SyncFailure): Nothing {
        try {
            sendSealed(Wire.FAIL, arrayOf(byteArrayOf(reason.code())))
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // The link is already gone; say nothing.
        }
        throw Stop(reason)
    }

    private suspend fun sendSealed(type: Byte, fields: Array<out ByteArray>) {
        val header = header(sent)
        val ciphertext = SyncCrypto.seal(
            sendKey,
            nonce(sendLane, sent),
            Wire.body(type, fields),
            header,
        )

        // The counter advances before the link send, so if sending throws, the next frame still
        // gets a fresh nonce.
        sent++

        link.send(header + ciphertext)
    }

    private fun open(frame: ByteArray): Message {
        // A header of 10 bytes plus at least a 16-byte tag, at most 16 MiB.
        if (frame.size !in 26..Wire.MAX_FRAME || frame[0] != Wire.VERSION || frame[1] != Wire.SEALED) {
            throw ProtocolException("not a sealed frame")
        }

        val number = Wire.getLong(frame, 2)

        // Only the exact next counter passes, so after one missing frame every later frame is
        // refused as well.
        if (number != received) {
            throw ProtocolException("frame out of order")
        }

        // The header bytes checked above are the same bytes passed as the last argument to seal,
        // so a changed counter fails to open.
        val opened = SyncCrypto.open(
            receiveKey,
            nonce(receiveLane, number),
            frame.copyOfRange(HEAD, frame.size),
            frame.copyOfRange(0, HEAD),
        )

        // The counter advances only after open returns, so a frame that fails to open leaves the
        // expected counter unchanged.
        received++

        return Wire.parseBody(opened)
    }

    /**
     * Yields BROKEN when nothing is waiting, reading fails, the leftover frame won't open or it
     * isn't an abort. Because open checks the counter, the leftover frame must carry the next
     * expected number.
     */
    private suspend fun reasonLeftBehind(): SyncFailure {
        // Any frame still waiting on the link may be an abort naming the reason.
        val rest = try {
            link.receiveLeftBehind()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            return SyncFailure.BROKEN
        }

        return try {
            val message = rest?.let(::open)
            if (message != null && message.type == Wire.FAIL) {
                failureOf(message.byte(0))
            } else {
                SyncFailure.BROKEN
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            SyncFailure.BROKEN
        }
    }

    private fun header(counter: Long): ByteArray {
        val out = ByteArray(HEAD)
        out[0] = Wire.VERSION
        out[1] = Wire.SEALED
        Wire.putLong(out, 2, counter)
        return out
    }

    /**
     * Twelve bytes: the lane in bytes 0 to 3 and the counter in bytes 4 to 11. Equal counters in
     * the two directions therefore differ in the lane bytes.
     */
    private fun nonce(lane: Int, counter: Long): ByteArray {
        val out = ByteArray(12)
        Wire.putInt(out, 0, lane)
        Wire.putLong(out, 4, counter)
        return out
    }
}
