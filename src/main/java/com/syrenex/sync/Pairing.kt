/*
 * Holds one pairing: id, key bytes, peer name, pairedAt and waits flag.
 */
package com.syrenex.sync

class Pairing(val id: String, val key: ByteArray, val peerName: String, val pairedAt: Long, val waits: Boolean = false)
