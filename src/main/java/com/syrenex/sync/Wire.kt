/*
 * Builds and reads the sync protocol's binary messages. A frame is one version byte followed by a
 * body from body, which holds a type byte and length-prefixed fields. parseFrame checks the frame
 * size and version, then parseBody walks the fields and rejects any length that runs past the end.
 * The remaining helpers read and write big-endian 32- and 64-bit integers at given offsets.
 */
package com.syrenex.sync

object Wire {
    const val VERSION: Byte = 1
    /**
     * Upper bound on a whole frame, 16 MiB, checked by parseFrame before anything is read.
     */
    const val MAX_FRAME = 16 * 1024 * 1024

    const val PAIR_START: Byte = 0x01
    const val PAIR_COMMIT: Byte = 0x02
    const val PAIR_NONCE_A: Byte = 0x03
    const val PAIR_NONCE_B: Byte = 0x04
    const val PAIR_CONFIRM: Byte = 0x05

    const val HELLO: Byte = 0x10
    const val HELLO_ACK: Byte = 0x11
    const val ERROR: Byte = 0x7F

    const val SEALED: Byte = 0x20
    const val INFO: Byte = 0x21
    const val VAULT: Byte = 0x22
    const val RESULT: Byte = 0x23
    const val DONE: Byte = 0x24
    const val FAIL: Byte = 0x25

    // Layout: type byte, then each field as a 4-byte big-endian length followed by its bytes.
    fun body(type: Byte, fields: Array<out ByteArray>): ByteArray {
        // For example, one 3-byte field and one empty field give 1 + 7 + 4 = 12 bytes.
        val size = 1 + fields.sumOf { 4 + it.size }
        val out = ByteArray(size)
        out[0] = type
        var at = 1
        for (field in fields) {
            putInt(out, at, field.size)
            field.copyInto(out, at + 4)
            at += 4 + field.size
        }
        return out
    }

    fun parseBody(bytes: ByteArray, from: Int = 0): Message {
        // A body needs at least its type byte at from.
        if (bytes.size <= from) throw ProtocolException("empty message")
        val fields = mutableListOf<ByteArray>()
        var i = from + 1
        while (i < bytes.size) {
            if (bytes.size - i < 4) throw ProtocolException("truncated length")
            val len = getInt(bytes, i); i += 4
            // A length with the top bit set reads as negative; both negative lengths and lengths
            // beyond the remaining bytes are rejected before any copy.
            if (len < 0 || len > bytes.size - i) throw ProtocolException("truncated field")
            fields += bytes.copyOfRange(i, i + len)
            i += len
        }
        // A body holding only its type byte yields an empty field list.
        return Message(bytes[from], fields)
    }

    fun frame(type: Byte, vararg fields: ByteArray): ByteArray =
        byteArrayOf(VERSION) + body(type, fields)

    fun parseFrame(frame: ByteArray): Message {
        if (frame.isEmpty() || frame.size > MAX_FRAME) throw ProtocolException("bad frame size")
        // A wrong version raises its own exception type rather than ProtocolException, so callers
        // can tell the two cases apart.
        if (frame[0] != VERSION) throw OtherVersionException()
        return parseBody(frame, 1)
    }

    fun int(value: Int): ByteArray {
        val out = ByteArray(4)
        putInt(out, 0, value)
        return out
    }

    fun putInt(out: ByteArray, at: Int, value: Int) {
        out[at] = (value ushr 24).toByte()
        out[at + 1] = (value ushr 16).toByte()
        out[at + 2] = (value ushr 8).toByte()
        out[at + 3] = value.toByte()
    }

    fun getInt(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xFF) shl 24) or
            ((bytes[at + 1].toInt() and 0xFF) shl 16) or
            ((bytes[at + 2].toInt() and 0xFF) shl 8) or
            (bytes[at + 3].toInt() and 0xFF)

    /**
     * Writes 8 bytes big-endian as two putInt calls, high word first.
     */
    fun putLong(out: ByteArray, at: Int, value: Long) {
        putInt(out, at, (value ushr 32).toInt())
        putInt(out, at + 4, value.toInt())
    }

    /**
     * The low half is masked so that sign extension does not spill into the high 32 bits; for
     * example, a low int of -1 becomes 0xFFFFFFFF.
     */
    fun getLong(bytes: ByteArray, at: Int): Long =
        ((getInt(bytes, at).toLong() shl 32) or
            (getInt(bytes, at + 4).toLong() and 0xFFFFFFFFL))
}
