/*
 * Writes bytes to the picked file, wrapping any thrown exception in a Result.
 */
package com.syrenex

internal suspend fun writeBackupFile(file: PickedFile, bytes: ByteArray): Result<Unit> =
    runCatching { file.write(bytes) }
