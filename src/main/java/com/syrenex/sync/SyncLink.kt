package com.syrenex.sync

/**
 * The only requirement a transport must meet: move a byte blob to the one peer
 * you're talking to and hand back whatever arrives.
 */
interface SyncLink {
    /** Send one blob. */
    suspend fun send(frame: ByteArray)

    /** Next blob from the peer. Suspends until one arrives. */
    suspend fun receive(): ByteArray
}
