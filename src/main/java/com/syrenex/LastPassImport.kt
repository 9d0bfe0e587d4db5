package com.syrenex

/** The url column value LastPass CSV exports use to mark a note. */
const val LASTPASS_NOTE_URL = "http://sn"

/** The LastPass CSV header, case-sensitive as LastPass writes it. */
fun isLastPassHeader(header: List<String>): Boolean =
    "extra" in header && "grouping" in header

private val MONTHS = listOf(
    "january", "february", "march", "april", "may", "june",
    "july", "august", "september", "october", "november", "december",
)

/**
 * A LastPass secure note (a row whose url is [LASTPASS_NOTE_URL]). Its text starts with a
 * `NoteType:` line for the structured kinds, then `Label:value` lines, and `Notes:` holds the rest.
 * Cards and ID documents become vault items; every other kind, or a plain note, stays a note.
 */
internal fun lastPassNote(title: String, extra: String): LastPassItem {
    val lines = extra.replace("\r\n", "\n").split('\n')
    val type = lines.first().takeIf { it.startsWith("NoteType:") }?.removePrefix("NoteType:")?.trim()
        ?: return LastPassItem.Note(title, extra.trim())
    val values = LinkedHashMap<String, String>()
    var memo = ""
    for ((i, line) in lines.withIndex()) {
        if (i == 0) continue
        if (line.startsWith("Notes:")) {
            memo = (listOf(line.removePrefix("Notes:")) + lines.drop(i + 1)).joinToString("\n")
            break
        }
        val key = line.substringBefore(':', "")
        if (key.isNotEmpty() && key != "Language") values[key] = line.substringAfter(':').trim()
    }
    fun take(key: String) = values.remove(key).orEmpty().takeIf { it.trim(',').isNotBlank() }.orEmpty()
    fun rest() = values.filterValues { it.trim(',').isNotBlank() }.map { (k, v) -> CustomField(k, v) }
    // LastPass writes dates as `Month,Day,Year` and card expiry as `Month,Year`.
    fun month(name: String) = (MONTHS.indexOf(name.trim().lowercase()) + 1).takeIf { it > 0 }
    fun date(raw: String): String {
        val parts = raw.split(',').map(String::trim)
        val m = parts.getOrNull(0)?.let(::month)
        val d = parts.getOrNull(1)?.toIntOrNull()
        val y = parts.getOrNull(2)?.toIntOrNull()
        return if (m == null || d == null || y == null) raw
        else "$y-" + m.toString().padStart(2, '0') + "-" + d.toString().padStart(2, '0')
    }
    return when (type) {
        "Credit Card" -> {
            val number = take("Number")
            val rawExpiry = take("Expiration Date")
            val parts = rawExpiry.split(',').map(String::trim)
            val m = parts.getOrNull(0)?.let(::month)
            val y = parts.getOrNull(1)?.takeIf { it.length >= 2 && it.all(Char::isDigit) }
            val expiry = if (m == null || y == null) "" else m.toString().padStart(2, '0') + "/" + y.takeLast(2)
            LastPassItem.Card(
                CardItem(
                    title, "", number.filter(Char::isDigit).takeLast(4), number, expiry,
                    take("Security Code"), take("Name on Card"), memo.trim(),
                    customFields = rest() + listOfNotNull(
                        rawExpiry.takeIf { expiry.isEmpty() && it.isNotEmpty() }?.let { CustomField("Expiry date", it) },
                    ),
                ),
            )
        }
        "Passport", "Driver's License", "Social Security" -> LastPassItem.Id(
            IdItem(
                type = when (type) {
                    "Passport" -> IdType.PASSPORT
                    "Driver's License" -> IdType.DRIVER_LICENSE
                    else -> IdType.NATIONAL_ID
                }.code,
                name = take("Name").ifEmpty { title },
                documentNumber = take("Number"),
                dob = date(take("Date of Birth")),
                expiry = date(take("Expiration Date")),
                nationality = take("Nationality").ifEmpty { take("Country") },
                issueDate = date(take("Issued Date")),
                notes = memo.trim(),
                customFields = rest(),
            ),
        )
        else -> LastPassItem.Note(title, joinNotes(memo, values.toList()))
    }
}
