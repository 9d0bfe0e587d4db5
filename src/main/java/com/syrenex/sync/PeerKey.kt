/*
 * Wraps point bytes as a distinct type, usually with no boxing.
 */
package com.syrenex.sync

@JvmInline
value class PeerKey(val point: ByteArray)
