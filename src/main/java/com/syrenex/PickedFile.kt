package com.syrenex

import com.syrenex.sys.bytesInputStream

import java.io.InputStream

/**
 * A file the user has picked: [readBytes] loads it fully into memory, and [write] stores
 * [bytes] to it. Each platform implements this over its own file API.
 */
interface PickedFile {
    /**
     * Replaces the file's contents with [bytes].
     */
    fun write(bytes: ByteArray)

    /**
     * Reads the file's full contents into memory.
     */
    fun readBytes(): ByteArray

    /** The file's contents as a stream, backed by [readBytes]. */
    fun open(): InputStream = bytesInputStream(readBytes())
}
