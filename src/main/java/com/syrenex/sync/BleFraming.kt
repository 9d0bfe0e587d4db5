/*
 * Cuts a frame into BLE-sized packets. The first packet carries FIRST, the frame's length and its
 * opening bytes, and MORE packets carry the rest. END is a separate one-byte packet that isEnd
 * recognises. packetSize turns an ATT MTU into the size that split requires.
 */
package com.syrenex.sync

/** Splits frames into BLE packets and marks where a frame ends. */
object BleFraming {

  /** The smallest packet size a frame is split into. */
  const val MIN_PACKET = 20

  /** No BLE packet is ever bigger. */
  const val MAX_PACKET = 512

  /** Marker for the first packet of a frame, followed by the frame's four-byte length. */
  const val FIRST: Byte = 1

  /** Marker for every packet after the first: the frame's remaining bytes. */
  const val MORE: Byte = 0

  /** The sole byte of the end packet. */
  private const val END_MARK: Byte = 2

  /** The end packet of a frame. */
  val END: ByteArray get() = byteArrayOf(END_MARK)

  /** Whether [packet] is a frame's end rather than a piece of one: exactly END and nothing else. */
  fun isEnd(packet: ByteArray) = packet.size == 1 && packet[0] == END_MARK

  /** A write's size: the ATT MTU minus the three header bytes, clamped to what any link carries. */
  fun packetSize(mtu: Int) = (mtu - 3).coerceIn(MIN_PACKET, MAX_PACKET)

  /**
   * The frame as BLE packets. Each packet holds at most [packetSize] bytes: the
   * first is FIRST, the frame's length and its first bytes; each later one is
   * MORE and the bytes that follow.
   */
  fun split(frame: ByteArray, packetSize: Int): List<ByteArray> {
    require(packetSize in MIN_PACKET..MAX_PACKET) { "packet size $packetSize" }
    val packets = ArrayList<ByteArray>()
    // These are the bytes the first packet carries after its marker and four length bytes. At size
    // 20, a 100-byte frame puts 15 here, and an empty frame yields a single 5-byte packet.
    var offset = minOf(frame.size, packetSize - 5)
    packets.add(ByteArray(5 + offset).also {
      it[0] = FIRST
      Wire.putInt(it, 1, frame.size)
      frame.copyInto(it, 5, 0, offset)
    })
    while (offset < frame.size) {
      // The MORE marker takes one byte, so the remaining 85 bytes of that example go out as 19,
      // 19, 19, 19 and 9.
      val chunk = minOf(frame.size - offset, packetSize - 1)
      packets.add(byteArrayOf(MORE).plus(frame.copyOfRange(offset, offset + chunk)))
      offset += chunk
    }
    return packets
  }
}
