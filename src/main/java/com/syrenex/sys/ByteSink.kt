/*
 * Collects bytes into a private array that grows on demand; every write calls ensure first, and
 * toByteArray copies only the filled prefix.
 */
package com.syrenex.sys

/** Growable byte buffer. */
class ByteSink(capacity: Int = 32) {
    private var buffer = ByteArray(maxOf(capacity, 1))

    var size = 0
        private set

    fun write(byte: Int) {
        ensure(size + 1)
        buffer[size++] = byte.toByte()
    }

    fun write(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset) {
        ensure(size + length)
        bytes.copyInto(buffer, destinationOffset = size, startIndex = offset, endIndex = offset + length)
        size += length
    }

    fun toByteArray(): ByteArray = buffer.copyOf(size)

    private fun ensure(needed: Int) {
        // Growth at least doubles: 32 slots needing 33 become 64, while needing 100 jumps straight
        // to 100.
        if (needed > buffer.size) buffer = buffer.copyOf(maxOf(needed, buffer.size * 2))
    }
}
