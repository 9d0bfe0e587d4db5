/*
 * Desktop helpers over java.io: one wraps a File as the JSON vault repository, the other pulls the
 * export payload out of a .1pux zip stream.
 */
package com.syrenex

import com.syrenex.sys.DataFile
import com.syrenex.sys.readAtMost
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/** The desktop vault, over a [java.io.File]. Defaults to the real OS session keys and clock. */
fun JsonFileVaultRepository(
    file: File,
    session: SessionKeys = VaultSession,
    clock: () -> Long = { System.currentTimeMillis() },
): JsonFileVaultRepository = JsonFileVaultRepository(DataFile(file), session, clock = clock)

/** The `export.data` entry of a `.1pux` zip, or null when the archive has no such entry.
 *  Capped so a hostile archive cannot be inflated without bound. */
internal fun onePuxExportData(zip: InputStream): String? =
    ZipInputStream(zip).use { zin ->
        var entry = zin.nextEntry
        // Entries are read in order and the first one named exactly export.data wins.
        while (entry != null) {
            if (entry.name == "export.data") {
                // The cap is applied to the decompressed bytes, not the declared size.
                val bytes = readAtMost(zin, 64 * 1024 * 1024) ?: throw IOException("export.data too big")
                return String(bytes, Charsets.UTF_8)
            }
            entry = zin.nextEntry
        }
        // No match gives null; use closes the zip stream either way.
        null
    }
