/*
 * Numbers commands to the helper from 1 and events from it from 129, so the two ranges never
 * overlap. It also packs UUID lists into payload bytes, and idAt(bytes, 16 * i) reads back the id
 * at index i.
 */
package com.syrenex.sync

import com.syrenex.sys.leastBits
import com.syrenex.sys.mostBits
import java.util.UUID

/** The helper channel's message types and id codec. */
object BleMessage {

  // Commands to the helper.
  const val CONNECT = 1
  const val WRITE = 2
  const val CLOSE = 3
  const val BEACON_IDS = 4
  const val WATCH = 5
  const val CONNECT_TO = 6
  const val SERVE = 7

  // Events from the helper.
  const val STATE = 129
  const val CONNECTED = 130
  const val WRITTEN = 131
  const val PACKET = 132
  const val DISCONNECTED = 133
  const val FAILED = 134
  const val NAME = 135
  const val SEEN = 136
  const val BEACON = 137
  const val NOTE = 138

  /** The ids as 16 big-endian bytes each: the most significant bits, then the least. */
  fun bytesOf(ids: List<UUID>): ByteArray {
    val out = ByteArray(16 * ids.size)
    for ((i, id) in ids.withIndex())
      for (k in 0..7) {
        // Shifting right by 56 - 8k and truncating takes the kth byte from the top, so k = 0
        // stores bits 63 to 56.
        out[16 * i + k] = (id.mostBits ushr (56 - 8 * k)).toByte()
        out[16 * i + 8 + k] = (id.leastBits ushr (56 - 8 * k)).toByte()
      }
    return out
  }

  /** The id whose 16 bytes start at [offset]. */
  fun idAt(bytes: ByteArray, offset: Int = 0): UUID {
    var most = 0L
    var least = 0L
    for (k in 0..7) {
      // Masking with 0xff stops a negative byte's sign extension from filling the upper bits.
      most = (most shl 8) or (bytes[offset + k].toLong() and 0xff)
      least = (least shl 8) or (bytes[offset + 8 + k].toLong() and 0xff)
    }
    return UUID(most, least)
  }
}
