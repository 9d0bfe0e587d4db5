package com.syrenex.sync

/**
 * Bytes to merge plus the value their change counter had when they were read.
 */
class SyncSnapshot(val bytes: ByteArray, val revision: Long)
