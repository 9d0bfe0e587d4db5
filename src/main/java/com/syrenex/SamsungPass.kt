/*
 * Imports a password-manager export in three steps. read checks that the text is Base64 long
 * enough to hold a salt, an IV and whole cipher blocks. decrypt derives a key from the password
 * and returns the plaintext only when it contains the table marker. parse turns that plaintext
 * into logins, cards and notes; it is a series of semicolon-separated tables, each introduced by
 * the marker, and each table's header row decides which item kind its rows become. Password, key
 * and plaintext byte buffers are zeroed once used.
 */
package com.syrenex

import com.syrenex.autofill.hostOf
import com.syrenex.crypto.Crypto
import com.syrenex.sys.decodeBase64
import com.syrenex.totp.TotpKey
import java.security.GeneralSecurityException

/** A Samsung Pass export still locked by its password: salt, IV and ciphertext. */
class SamsungPassFile(val bytes: ByteArray)

object SamsungPass {
    // The container fixes the KDF at 70000 PBKDF2-SHA256 rounds, 256-bit
    // key, a 20-byte salt before the 16-byte AES-CBC IV.
    private const val SALT_BYTES = 20
    private const val IV_BYTES = 16
    private const val BLOCK = 16
    private const val ROUNDS = 70_000
    private const val KEY_BITS = 256
    private const val TABLE = "next_table"
    /**
     * After Base64 decoding, a cell equal to this value is read as empty; see cell.
     */
    private const val ABSENT = "&&&NULL&&&"

    fun read(text: String): SamsungPassFile? {
        val token = text.trim()
        // Base64 comes in groups of four characters, so any other length cannot decode; this also
        // rejects empty or whitespace-only input.
        if (token.length < 4 || token.length % 4 != 0) return null
        // Only the standard alphabet and padding pass, so inner whitespace and URL-safe characters
        // are rejected before decoding.
        if (token.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '+' && it != '/' && it != '=' }) {
            return null
        }
        val bytes = runCatching { decodeBase64(token) }.getOrNull() ?: return null
        // These are the bytes left after the salt and IV. At least one whole block is required, so
        // the smallest accepted payload is 20+16+16 = 52 bytes, which is 72 Base64 characters.
        val ciphertext = bytes.size - SALT_BYTES - IV_BYTES
        return if (ciphertext < BLOCK || ciphertext % BLOCK != 0) null else SamsungPassFile(bytes)
    }

    fun decrypt(file: SamsungPassFile, password: String): String? {
        val salt = file.bytes.copyOfRange(0, SALT_BYTES)
        val iv = file.bytes.copyOfRange(SALT_BYTES, SALT_BYTES + IV_BYTES)
        val passChars = password.toCharArray()
        // The char copy of the password is wiped in finally, even if derivation throws.
        val key = try {
            Crypto.pbkdf2Sha256(passChars, salt, ROUNDS, KEY_BITS / 8)
        } finally {
            passChars.fill('\u0000')
        }
        return try {
            val inner = Crypto.aesCbcDecrypt(
                key, iv, file.bytes.copyOfRange(SALT_BYTES + IV_BYTES, file.bytes.size),
            )
            // The plaintext is turned into a String first, because the byte buffer is zeroed on
            // the next line.
            val csv = inner.decodeToString()
            inner.fill(0)
            // A wrong key can still yield valid padding; require the table
            // marker in the plaintext.
            csv.takeIf { TABLE in it }
        } catch (e: GeneralSecurityException) {
            null // wrong password, or the ciphertext did not decrypt cleanly
        } finally {
            // The derived key is zeroed on every path, including a failed decryption.
            key.fill(0)
        }
    }

    fun parse(text: String, importedAt: Long): ImportData? {
        // Version-tagged exports hand their table to the generic CSV parser.
        val normalized = text.replace("\r\n", "\n").replace('\r', '\n')
        // When the first line is the version tag, everything after the first marker, minus leading
        // newlines, goes to parseGenericCsv. None of the per-kind handling below runs in that
        // case.
        if (normalized.substringBefore('\n').trim() == "spass_export_v1") {
            return parseGenericCsv(normalized.substringAfter(TABLE).trimStart('\n'), importedAt)
        }

        val logins = ArrayList<LoginItem>()
        val cards = ArrayList<CardItem>()
        val notes = ArrayList<NoteItem>()
        var skipped = 0
        // A record with a blank title and a blank body counts as skipped. Otherwise the note's
        // color key comes from how many notes were already added.
        fun note(title: String, body: String) {
            if (title.isBlank() && body.isBlank()) skipped++
            else notes.add(
                NoteItem(
                    title = title, body = body, colorKey = NoteColors.keyForNew(notes.size),
                    createdAt = importedAt, modifiedAt = importedAt,
                ),
            )
        }
        var recognized = false
        // drop(1) discards the text before the first marker; each remaining piece is one table.
        for (section in normalized.split(TABLE).drop(1)) {
            val rows = section.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
            // Header names are trimmed and lowercased before matching. A section with no non-blank
            // rows is passed over.
            val header = rows.firstOrNull()?.split(';')?.map { it.trim().lowercase() } ?: continue
            val records = rows.drop(1).map { row ->
                val cells = row.split(';')
                // Cells match header columns by position. A short row gets "" for missing columns,
                // extra cells are dropped, and a repeated header name keeps the last column's
                // value.
                header.indices.associate { i -> header[i] to cell(cells.getOrNull(i)) }
            }
            when {
                "origin_url" in header && "password_value" in header -> {
                    // Branches are tried in order, so a table with both login and card columns is
                    // read as logins. A table that matches no branch is ignored.
                    recognized = true
                    for (record in records) {
                        if (neverSaved(record)) continue
                        val login = login(record, importedAt)
                        if (login == null) skipped++ else logins.add(login)
                    }
                }
                "name_on_card" in header || "last_four_digit" in header -> {
                    recognized = true
                    for (record in records) {
                        // Card rows are never counted as skipped.
                        cards.add(card(record))
                    }
                }
                "street_address" in header -> {
                    recognized = true
                    for (record in records) {
                        val (title, body) = address(record)
                        note(title, body)
                    }
                }
                "note_title" in header || "note_details" in header -> {
                    recognized = true
                    for (record in records) {
                        note(record["note_title"].orEmpty().trim(), record["note_details"].orEmpty())
                    }
                }
            }
        }
        // parse returns null only when no table matched any kind. A recognized export with no rows
        // still yields ImportData with empty lists.
        return if (recognized) ImportData(logins, cards, emptyList(), skipped, notes) else null
    }

    // Export cells arrive Base64-wrapped; unescape through the shared codec.
    private fun cell(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return ""
        // A value that fails to decode as Base64 is kept as its raw trimmed text.
        val decoded = runCatching { decodeBase64(value).decodeToString() }.getOrDefault(value)
        return if (decoded == ABSENT) "" else decoded
    }

    // Records Samsung Pass uses for autofill-save dismissals, not entries.
    private fun neverSaved(record: Map<String, String>): Boolean {
        // The flag matches "1" or "true" in any case. Both credentials must also be empty, so a
        // flagged row that still holds a credential is imported.
        val flagged = record["blacklisted_by_user"].orEmpty().trim().lowercase()
        return flagged in setOf("1", "true") &&
            record["username_value"].isNullOrEmpty() &&
            record["password_value"].isNullOrEmpty()
    }

    private fun login(record: Map<String, String>, importedAt: Long): LoginItem? {
        val origin = record["origin_url"].orEmpty().trim()
        val username = record["username_value"].orEmpty()
        val password = record["password_value"].orEmpty()
        val appPackage = if (origin.startsWith("android://", ignoreCase = true)) {
            origin.substringAfter('@', "").trim('/').substringBefore('/').ifEmpty {
                record["package_name"].orEmpty().trim()
            }.takeIf { pkg ->
                pkg.isNotEmpty() && pkg.all { it.isLetterOrDigit() || it == '.' || it == '_' }
            }
        } else {
            null
        }
        val url = when {
            appPackage != null -> ""
            origin.startsWith("android://", ignoreCase = true) -> ""
            else -> origin
        }
        val appName = record["app_name"].orEmpty().trim()
        val title = record["title"].orEmpty().trim().ifEmpty {
            if (appPackage != null) appName else ""
        }
        val name = title.ifEmpty {
            appPackage.orEmpty()
        }.ifEmpty {
            hostOf(url)?.removePrefix("www.") ?: url
        }.ifEmpty { username }

        // A null result here is counted as skipped by parse.
        if (name.isBlank() && username.isBlank() && password.isBlank()) return null
        val otp = record["otp"].orEmpty().trim()
        // A normalized key becomes the TOTP. The raw OTP goes into the notes only when
        // normalization gave null and it is longer than one character.
        val totp = otp.takeIf { it.isNotEmpty() }?.let { TotpKey.normalize(it) }
        return LoginItem(
            name = name,
            username = username,
            password = password,
            url = url,
            notes = joinNotes(
                record["credential_memo"].orEmpty(),
                listOf("OTP" to otp.takeIf { totp == null && it.length > 1 }),
            ),
            modifiedAt = importedAt,
            apps = listOfNotNull(appPackage),
            totp = totp.orEmpty(),
        )
    }

    private fun card(record: Map<String, String>): CardItem {
        // The stored number is kept only with 12 to 19 digits and nothing but digits, spaces and
        // hyphens. For example, "4111 1111 1111 1111" passes.
        val number = record["card_number_encrypted"].orEmpty().trim().let { candidate ->
            candidate.takeIf {
                candidate.filter { c -> c.isDigit() }.length in 12..19 &&
                    candidate.all { c -> c.isDigit() || c == ' ' || c == '-' }
            }.orEmpty()
        }
        val firstSix = record["first_six_digit"].orEmpty().filter { it.isDigit() }
        // The last four digits come from the full number; when it was rejected, they come from the
        // last_four_digit column.
        val last4 = number.filter { it.isDigit() }.takeLast(4)
            .ifEmpty { record["last_four_digit"].orEmpty().filter { it.isDigit() }.takeLast(4) }
        val cvv = record["card_security_code"].orEmpty().trim().let {
            if (it.length in 3..4 && it.all { c -> c.isDigit() }) it else ""
        }
        val holder = record["name_on_card"].orEmpty().trim()
        val month = record["expiration_month"].orEmpty().trim().toIntOrNull()?.takeIf { it in 1..12 }
        val year = record["expiration_year"].orEmpty().trim().takeIf {
            it.length in setOf(2, 4) && it.all { c -> c.isDigit() }
        }
        // Month "3" with year "2027" gives "03/27". An invalid month or year leaves expiry empty.
        val expiry = if (month != null && year != null) month.toString().padStart(2, '0') + "/" + year.takeLast(2) else ""
        // The first six digits stand in for brand detection when no full number was kept.
        val brand = detectCardBrand(number.ifEmpty { firstSix })
        // The title falls back from brand name to holder to masked last four.
        val title = brand.displayName.ifEmpty { holder }.ifEmpty { "•••• $last4" }
        // Extra fields keep data that did not fit elsewhere. First digits are added only without a
        // full number. The raw month and year, joined by '/', are added only when no expiry was
        // built, e.g. month 13 with year 27 gives "13/27".
        return CardItem(
            bankLabel = title,
            type = "",
            notes = "",
            last4 = last4,
            fullNumber = number,
            expiry = expiry,
            cvv = cvv,
            holder = holder,
            customFields = listOfNotNull(
                firstSix.takeIf { number.isEmpty() && it.isNotEmpty() }?.let {
                    CustomField("First digits", it)
                },
                listOf(record["expiration_month"].orEmpty().trim(), record["expiration_year"].orEmpty().trim())
                    .filter { it.isNotEmpty() }.joinToString("/")
                    .takeIf { expiry.isEmpty() && it.isNotEmpty() }
                    ?.let { CustomField("Expiry date", it) },
            ),
        )
    }

    private fun address(record: Map<String, String>): Pair<String, String> {
        fun value(key: String) = record[key].orEmpty().trim()
        // The title falls back from full name to company to street address.
        val title = value("full_name").ifEmpty {
            value("company_name").ifEmpty { value("street_address") }
        }
        // The body lists each non-empty field as "Label: value", one per line, in this fixed
        // order.
        val body = listOf(
            "Full name" to "full_name", "Company" to "company_name",
            "Street address" to "street_address", "City" to "city",
            "State" to "state", "ZIP code" to "zipcode",
            "Country" to "country_code", "Phone number" to "phone_number",
            "Email" to "email",
        ).mapNotNull { (label, key) -> value(key).takeIf { it.isNotEmpty() }?.let { "$label: $it" } }
            .joinToString("\n")
        return title to body
    }
}
