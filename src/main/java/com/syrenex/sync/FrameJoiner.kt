/*
 * Rebuilds frames from packets that arrive in order, one frame at a time, keeping the partial
 * buffer and its fill count between calls. add returns the buffer once it is exactly full, and any
 * out-of-order or overlong packet throws ProtocolException.
 */
package com.syrenex.sync

import kotlin.collections.copyInto

/**
 * Rebuilds frames from their packets.
 *
 * A packet starting with 1 opens a frame and carries its length as an
 * int in bytes 1 to 4; a packet starting with 0 continues the frame in
 * progress. The rest of each packet is frame payload.
 */
class FrameJoiner {
    /**
     * Non-null only while a frame is in progress; it is cleared as soon as add returns that frame.
     */
    private var frame: ByteArray? = null
    private var filled = 0

    /** The whole frame this packet finished, if it was the last of one. */
    fun add(packet: ByteArray): ByteArray? {
        if (packet.isEmpty()) throw ProtocolException("empty packet")
        when (packet[0]) {
            BleFraming.FIRST -> {
                if (frame != null) throw ProtocolException("a frame started inside another")
                if (packet.size < 5) throw ProtocolException("short first packet")
                val length = Wire.getInt(packet, 1)
                // Rejects negative lengths and anything above Wire.MAX_FRAME bytes before allocating the
                // buffer.
                if (length < 0 || length > Wire.MAX_FRAME) throw ProtocolException("frame length $length")
                frame = ByteArray(length)
                filled = 0
                // A zero-length frame allows no payload and is complete at once, so this same call
                // returns it.
                append(packet, from = 5)
            }
            BleFraming.MORE -> {
                if (frame == null) throw ProtocolException("a packet outside a frame")
                append(packet, from = 1)
            }
            else -> throw ProtocolException("unknown packet")
        }
        val done = frame ?: return null
        // For a 10-byte frame, a 9-byte first packet fills 4 bytes and a 7-byte continuation adds
        // 6. filled then reaches 10, and that call returns the frame.
        if (filled < done.size) return null
        frame = null
        return done
    }

    /** Copies the packet's bytes from [from] on into the frame in progress, if there is one. */
    private fun append(packet: ByteArray, from: Int) {
        val inProgress = frame ?: return
        val length = packet.size - from
        if (filled + length > inProgress.size) throw ProtocolException("frame longer than announced")
        packet.copyInto(inProgress, destinationOffset = filled, startIndex = from, endIndex = packet.size)
        filled += length
    }
}
