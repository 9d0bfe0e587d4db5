/*
 * Callers send commands through command, check alive, and call close to stop it.
 */
package com.syrenex.sync

/** A running BLE helper: takes commands, tells whether it is alive, and can be closed. */
interface BleHelper {
  fun command(type: Int, payload: ByteArray = ByteArray(0))
  val alive: Boolean
  fun close()
}
