/*
 * Converts one parsed row from a NordPass, Proton Pass or RoboForm CSV export into an AppRow: a
 * login, a note, a card or a skip marker. read picks the per-app mapper from the CsvApp, and each
 * mapper reads cells by column name. Cells that may hold JSON go through json, which returns null
 * for blank or malformed text, so bad JSON falls back to a note or a plain field instead of
 * throwing. Shared helpers turn the leftover details into custom fields or note text. In that text
 * the labelled lines come first, and the free-text note follows after a blank line.
 */
package com.syrenex

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Maps rows from other password managers' CSV exports to vault items. */
object AppCsvRows {
    /**
     * Columns left out of the fallback note for unrecognised NordPass types: name and note already
     * become the title and the trailing note, and custom_fields is rendered separately through
     * asLines.
     */
    private val NORDPASS_NOT_DETAILS =
        setOf("name", "note", "type", "folder", "custom_fields")

    /**
     * Proton card keys that are already mapped into CardItem or the PIN field; every other key in
     * the card JSON becomes a labelled custom field.
     */
    private val PROTON_CARD_KEYS =
        setOf("cardholderName", "cardType", "number", "verificationNumber", "expirationDate", "pin", "note")

    /**
     * Only RoboForm uses rest, which holds the row's trailing cells as further field cells in the
     * same format as its first field column.
     */
    fun read(app: CsvApp, row: Map<String, String>, rest: List<String>): AppRow = when (app) {
        CsvApp.NORDPASS -> nordPass(row)
        CsvApp.PROTON_PASS -> protonPass(row)
        CsvApp.ROBOFORM -> roboForm(row, rest)
    }

    private fun nordPass(row: Map<String, String>): AppRow {
        val title = row["name"].orEmpty()
        val note = row["note"].orEmpty()
        val fields = nordPassFields(row["custom_fields"].orEmpty())
        // The main url column always comes first, even when empty; additional_urls is read as a
        // JSON array, or kept whole as one entry when it isn't one.
        val extraUrls = (listOf(row["url"].orEmpty()) + jsonStrings(row["additional_urls"].orEmpty()))
        // The type is matched case-insensitively, and a missing type column counts as the empty
        // type.
        return when (row["type"].orEmpty().lowercase()) {
            "password" -> AppRow.Login(extraUrls, fields)
            "note" -> AppRow.Note(title, noteBody(asLines(fields), note))
            "credit_card" -> {
                val raw = row["cardnumber"].orEmpty()
                val expiry = row["expirydate"].orEmpty()
                // When the expiry doesn't normalize, the raw text is kept as an Expiry date field
                // so it isn't lost: "12/2026" gives "12/26" and no extra field, while "Dec 26"
                // leaves date empty and adds the field.
                val date = cardDate(expiry)
                val extras = listOfNotNull(
                    field("Expiry date", expiry.takeIf { date.isEmpty() }),
                    field("ZIP code", row["zipcode"]),
                ) + fields
                // The last four digits are counted over digits only, so "4111 1111 1111 1234"
                // yields "1234"; the number itself is stored as written.
                AppRow.Card(
                    CardItem(
                        title,
                        "",
                        raw.filter(Char::isDigit).takeLast(4),
                        raw,
                        date,
                        row["cvc"].orEmpty(),
                        row["cardholdername"].orEmpty(),
                        note,
                        customFields = extras,
                    ),
                )
            }
            "identity" -> AppRow.Note(
                title.ifEmpty { row["full_name"].orEmpty() },
                noteBody(
                    lines(
                        "Full name" to row["full_name"],
                        "Phone number" to row["phone_number"],
                        "Email" to row["email"],
                        "Address" to row["address1"],
                        "Address line 2" to row["address2"],
                        "City" to row["city"],
                        "State" to row["state"],
                        "ZIP code" to row["zipcode"],
                        "Country" to row["country"],
                    ) + asLines(fields),
                    note,
                ),
            )
            // Untyped rows are logins, or skipped when every login column is empty.
            "" -> if ((listOf("username", "password", "url", "note")).all { row[it].isNullOrEmpty() })
                AppRow.Skip else AppRow.Login(extraUrls, fields)
            else -> AppRow.Note(
                title,
                noteBody(lines(row.filterKeys { it !in NORDPASS_NOT_DETAILS }.toList()) + asLines(fields), note),
            )
        }
    }

    /**
     * Text that isn't a JSON array is kept whole as a single Custom fields entry. Array entries
     * that aren't objects, or that have a blank value, are dropped. A blank label becomes Field,
     * and type "hidden" marks the field hidden.
     */
    private fun nordPassFields(text: String): List<CustomField> {
        if (text.isBlank()) return emptyList()
        val array = json(text) as? JsonArray ?: return listOf(CustomField("Custom fields", text))
        return array.mapNotNull {
            val f = it as? JsonObject ?: return@mapNotNull null
            val value = f["value"].str().trim()
            if (value.isEmpty()) null
            else CustomField(f["label"].str().trim().ifEmpty { "Field" }, value, f["type"].str() == "hidden")
        }
    }

    private fun protonPass(row: Map<String, String>): AppRow {
        val title = row["name"].orEmpty()
        val note = row["note"].orEmpty()
        // Proton types are matched case-sensitively. Card and identity details arrive as JSON in
        // the note column; if that text doesn't parse to an object, the row becomes a plain note
        // holding the raw text.
        return when (row["type"].orEmpty()) {
            "", "login", "alias" -> AppRow.Login(protonUrls(row))
            "note" -> AppRow.Note(title, note)
            "creditCard" -> (json(note) as? JsonObject)
                ?.let { protonCard(title, it) }
                ?: AppRow.Note(title, note)
            "identity" -> (json(note) as? JsonObject)
                ?.let { protonIdentity(title, it) }
                ?: AppRow.Note(title, note)
            // Unknown types keep their login columns in a note rather than failing the row.
            else -> AppRow.Note(
                title,
                noteBody(
                    lines(
                        "Username" to row["username"],
                        "Email" to row["email"],
                        "Password" to row["password"],
                        "URL" to row["url"],
                        "TOTP" to row["totp"],
                    ),
                    note,
                ),
            )
        }
    }

    private fun protonUrls(row: Map<String, String>): List<String> {
        // The url column may list several URLs separated by ", ". The autofillurls JSON is read
        // only when that column yields none, and each of its entries may be an object with a url
        // key or a bare string.
        val flat = row["url"].orEmpty().split(", ").map(String::trim).filter(String::isNotEmpty)
        if (flat.isNotEmpty()) return flat
        val array = json(row["autofillurls"].orEmpty()) as? JsonArray ?: return emptyList()
        return array.mapNotNull { ((it as? JsonObject)?.get("url") ?: it).str().trim().ifEmpty { null } }
    }

    private fun protonCard(title: String, data: JsonObject): AppRow {
        val raw = data["number"].str().trim()
        val expiry = data["expirationDate"].str().trim()
        // Expects YYYY-M or YYYY-MM: "2027-3" becomes "03/27". A month outside 1..12, or any other
        // shape, leaves mmYy empty, so the raw expiry is kept as a field.
        val iso = Regex("(\\d{4})-(\\d{1,2})").matchEntire(expiry)
        val mmYy = iso?.let {
            val month = it.groupValues[2].toInt()
            if (month !in 1..12) null
            else month.toString().padStart(2, '0') + "/" + it.groupValues[1].takeLast(2)
        }.orEmpty()
        // The PIN is stored as a hidden custom field. Unmapped keys are labelled through label, so
        // a key such as billingZip becomes "Billing zip".
        return AppRow.Card(
            CardItem(
                title,
                "",
                raw.filter(Char::isDigit).takeLast(4),
                raw,
                mmYy,
                data["verificationNumber"].str().trim(),
                data["cardholderName"].str().trim(),
                data["note"].str(),
                customFields = listOfNotNull(
                    field("Expiry date", expiry.takeIf { mmYy.isEmpty() }),
                    data["pin"].str().trim().takeIf { it.isNotEmpty() }?.let { CustomField("PIN", it, true) },
                ) + data.filterKeys { it !in PROTON_CARD_KEYS }
                    .mapNotNull { (k, v) -> field(label(k), v.str()) },
            ),
        )
    }

    private fun protonIdentity(title: String, data: JsonObject): AppRow {
        // Recurses into sectionFields arrays to any depth. A leaf yields "name: value" from the
        // first non-blank of content, timestamp or totpUri, and a leaf with none of these is
        // dropped.
        fun extra(raw: JsonArray): List<String> = raw.flatMap { item ->
            val f = item as? JsonObject ?: return@flatMap emptyList()
            (f["sectionFields"] as? JsonArray)?.let { extra(it) } ?: run {
                val fieldData = f["data"] as? JsonObject
                val value = listOf("content", "timestamp", "totpUri")
                    .firstNotNullOfOrNull { key -> fieldData?.get(key).str().trim().takeIf { it.isNotEmpty() } }
                    ?: return@flatMap emptyList()
                listOf(f["fieldName"].str().trim().ifEmpty { "Field" } + ": " + value)
            }
        }
        // Every top-level entry except note becomes lines in JSON order. Arrays expand through
        // extra, and primitives become "Label: value"; nested objects give an empty string through
        // str and are dropped.
        val lines = data.entries.filter { it.key != "note" }.flatMap { (k, v) ->
            if (v is JsonArray) extra(v)
            else v.str().trim().takeIf { it.isNotEmpty() }?.let { listOf(label(k) + ": " + it) }.orEmpty()
        }
        // With no title, the identity's fullName is used instead.
        return AppRow.Note(title.ifEmpty { data["fullName"].str().trim() }, noteBody(lines, data["note"].str()))
    }

    /** Turns a camelCase key into a readable label: `firstName` → `First name`. */
    internal fun label(key: String): String =
        key.fold(StringBuilder()) { out, c ->
            if (c.isUpperCase() && out.isNotEmpty()) out.append(' ').append(c.lowercaseChar()) else out.append(c)
        }.toString().replaceFirstChar(Char::titlecase)

    /**
     * The password comes from the pwd column and falls back to the password column. The counters
     * start at 1, so the first extra password or user ID found in the field cells is numbered 2.
     */
    private fun roboForm(row: Map<String, String>, rest: List<String>): AppRow.Login {
        val username = row["login"].orEmpty()
        val password = row["pwd"].orEmpty().ifEmpty { row["password"].orEmpty() }
        val fields = mutableListOf<CustomField>()
        var totp = ""
        var userIds = 1
        var passwords = 1

        fun add(name: String, value: String, hidden: Boolean) {
            // Empty values add nothing, so they never bump a counter or overwrite totp.
            if (value.isEmpty()) return
            when (name) {
                // The alternate-value pairs that repeat the columns above are dropped.
                "Password$" -> if (value != password) {
                    passwords += 1
                    fields += CustomField("Password $passwords", value, true)
                }
                "User ID$" -> if (value != username) {
                    userIds += 1
                    fields += CustomField("User ID $userIds", value)
                }
                "TOTP KEY$" -> totp = value
                else -> fields += CustomField(
                    name.removeSuffix("$").trim().ifEmpty { "Field" },
                    value,
                    hidden,
                )
            }
        }

        // rffieldsv2 is preferred over the legacy rf_fields. In either case the named column and
        // every rest cell are parsed the same way.
        val column = row["rffieldsv2"].orEmpty()
        val legacy = row["rf_fields"].orEmpty()
        when {
            column.isNotEmpty() -> for (cell in listOf(column) + rest) {
                // The name is part 0 and the type is part 3, where "pwd" marks the field hidden.
                // The value is everything from part 4 rejoined with commas, so "Note,,,txt,a,b"
                // yields name Note and value "a,b". Cells with fewer than five parts are ignored.
                val parts = cell.split(',')
                // The `-no-name-` placeholder stands for an unnamed field.
                if (parts.size >= 5) add(
                    name = parts[0].takeIf { it != "-no-name-" }.orEmpty(),
                    value = parts.drop(4).joinToString(",").trim(),
                    hidden = parts[3].trim() == "pwd",
                )
            }
            legacy.isNotEmpty() -> for (cell in listOf(legacy) + rest) {
                // Legacy cells are colon-separated and need at least three parts; the value is
                // normally part 2, and these fields are never hidden.
                val parts = cell.split(':')
                if (parts.size >= 3) add(
                    name = parts[0].takeIf { it != "-no-name-" }.orEmpty(),
                    // In a four-part cell marked `rck`, the value sits in the second part.
                    value = (if (parts.size == 4 && parts[2] == "rck") parts[1] else parts[2]).trim(),
                    hidden = false,
                )
            }
        }
        // Only custom fields and the TOTP key come from the RoboForm columns read here.
        return AppRow.Login(fields = fields, totp = totp)
    }

    /** Normalizes an `M/YY` or `MM/YYYY` card date to MM/YY, or empty when it doesn't parse. */
    internal fun cardDate(text: String): String {
        // Whitespace is removed first, so "3 / 2026" matches and gives "03/26". Month 0 or 13, or
        // a three-digit year, gives an empty string.
        val match = Regex("0?([1-9]|1[0-2])/((?:[12]\\d)?\\d{2})")
            .matchEntire(text.filterNot { it.isWhitespace() })
            ?: return ""
        return match.groupValues[1].padStart(2, '0') + "/" + match.groupValues[2].takeLast(2)
    }

    /** [value] as a vault custom field, or null when the source cell was effectively empty. */
    private fun field(label: String, value: String?): CustomField? =
        value?.trim()?.ifEmpty { null }?.let { CustomField(label, it) }

    /**
     * Blank text gives no entries. Unparsable text, or JSON that isn't an array, is kept as one
     * string.
     */
    private fun jsonStrings(text: String): List<String> = when (val array = json(text)) {
        null -> if (text.isBlank()) emptyList() else listOf(text)
        is JsonArray -> array.map { it.str() }
        else -> listOf(text)
    }

    /**
     * Parse errors are caught and turned into null, the same result as blank input.
     */
    private fun json(text: String): JsonElement? =
        if (text.isBlank()) null else runCatching { Json.parseToJsonElement(text) }.getOrNull()

    /**
     * Objects, arrays, JSON null and a missing element all give the empty string.
     */
    private fun JsonElement?.str(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""

    /** `label: value` for every present column, in the order given. */
    private fun lines(vararg columns: Pair<String, String?>): List<String> =
        lines(columns.toList())

    /**
     * Values are trimmed, and null or blank values drop their whole line.
     */
    private fun lines(columns: List<Pair<String, String?>>): List<String> =
        columns.mapNotNull { (label, v) -> v?.trim()?.ifEmpty { null }?.let { "$label: $it" } }

    /**
     * Hidden fields are written out in plain text too, since the hidden flag is ignored here.
     */
    private fun asLines(fields: List<CustomField>): List<String> =
        fields.map { "${it.label}: ${it.value}" }

    /**
     * Lines ["A: 1", "B: 2"] with notes "hi" give "A: 1\nB: 2\n\nhi". If either part is empty only
     * the other remains, and if both are empty the result is "".
     */
    private fun noteBody(lines: List<String>, notes: String): String =
        listOf(lines.joinToString("\n"), notes.trim())
            .filter(String::isNotEmpty)
            .joinToString("\n\n")
}
