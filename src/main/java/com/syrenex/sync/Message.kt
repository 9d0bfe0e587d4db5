/*
 * Holds a message type byte and its raw fields; each accessor fetches a field by index and throws
 * ProtocolException if it is missing or has the wrong size.
 */
package com.syrenex.sync

class Message(val type: Byte, val fields: List<ByteArray>) {
    fun field(index: Int) = fields.getOrNull(index) ?: throw ProtocolException("missing field $index")
    fun byte(index: Int) = field(index).takeIf { it.size == 1 }?.get(0) ?: throw ProtocolException("field $index is not one byte")
    /**
     * Reads the int from the four-byte field starting at offset 0.
     */
    fun int(index: Int) = field(index).takeIf { it.size == 4 }?.let { Wire.getInt(it, 0) }
        ?: throw ProtocolException("field $index is not four bytes")
}
