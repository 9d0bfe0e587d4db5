/*
 * start connects onMessage and onEnd to a new helper, and takesNotes stays false unless a starter
 * overrides it.
 */
package com.syrenex.sync

/**
 * Starts a BLE helper and hands back its channel. [onMessage] receives each
 * message's type and payload; [onEnd] is called when the helper ends.
 * [takesNotes] tells whether the starter understands the notes option.
 */
interface BleHelperStarter {
  val defaultName: String
  val takesNotes: Boolean get() = false
  fun start(
    notes: Boolean,
    watcher: Boolean,
    onMessage: (Int, ByteArray) -> Unit,
    onEnd: () -> Unit,
  ): BleHelper
}
