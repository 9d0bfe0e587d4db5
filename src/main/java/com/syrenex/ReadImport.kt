/*
 * Recognises an import file and hands it to its reader: a zip is a 1Password .1pux, a JSON object a
 * Bitwarden export (or a bare 1Password export.data), a Base64 block a locked Samsung Pass export,
 * and anything else is tried as CSV.
 */
package com.syrenex

import com.syrenex.sys.peek
import com.syrenex.sys.readAtMost
import java.io.IOException
import java.io.InputStream

/** Reads a picked import file; throws IOException when it cannot be read or is too big. */
fun readImport(input: InputStream, importedAt: Long): ImportOutcome {
    val (head, stream) = peek(input, 4)
    if (isZip(head)) {
        val data = onePuxExportData(stream) ?: return ImportOutcome.Unrecognized
        return parseOnePux(data, importedAt)
    }
    val bytes = readAtMost(stream, MAX_ONEPUX_DATA_BYTES) ?: throw IOException("import file too big")
    return parseImport(bytes.decodeToString(), importedAt)
}

/** The outcome of an import file's text. */
fun parseImport(text: String, importedAt: Long): ImportOutcome {
    val clean = text.removePrefix("\uFEFF")
    if (clean.trimStart().startsWith("{")) {
        val outcome = parseBitwarden(clean, importedAt)
        return if (outcome == ImportOutcome.Unrecognized) parseOnePux(clean, importedAt) else outcome
    }
    SamsungPass.read(clean)?.let { return ImportOutcome.SamsungPassLocked(it) }
    return parseGenericCsv(clean, importedAt)?.let { ImportOutcome.Success(it) } ?: ImportOutcome.Unrecognized
}
