/*
 * Wraps a File with read, delete and sibling helpers, plus an atomic replace that writes the bytes
 * to a neighbouring file and then moves that file over the target.
 */
package com.syrenex.sys

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Thin wrapper around a [File] on disk. */
class DataFile(val file: File) {
    val name: String get() = file.name

    fun exists(): Boolean = file.exists()

    fun readBytes(): ByteArray = file.readBytes()

    fun readText(): String = file.readText()

    fun lastModified(): Long = file.lastModified()

    /**
     * Writes [bytes] to [tmp], syncs it to disk, then moves [tmp] over this file. The folder is
     * created first when it is missing. Returns false if the move fails.
     */
    fun replaceAtomically(bytes: ByteArray, tmp: DataFile = sibling("$name.tmp")): Boolean {
        createParent()
        // Removes any leftover temp file before it is written again from scratch.
        tmp.file.delete()
        FileOutputStream(tmp.file).use {
            it.write(bytes)
            it.flush()
            // Forces the bytes to the device before the move, so the renamed file already holds
            // the full contents.
            it.fd.sync()
        }
        return try {
            Files.move(
                tmp.file.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    fun delete(): Boolean = file.delete()

    fun sibling(name: String): DataFile = DataFile(File(file.parentFile, name))

    fun createParent() {
        file.parentFile?.mkdirs()
    }
}

/** A folder of [DataFile]s. */
class DataDir(val dir: File) {
    fun create() {
        dir.mkdirs()
    }

    fun file(name: String): DataFile = DataFile(File(dir, name))

    fun files(): List<DataFile> = dir.listFiles()?.filter { it.isFile }?.map(::DataFile) ?: emptyList()
}
