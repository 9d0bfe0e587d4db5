/*
 * Reads one item of an export.data tree: its category code picks the kind, the login fields, the
 * password and the sections' fields fill it, and the fields that fit nowhere become custom fields.
 */
package com.syrenex

import com.syrenex.totp.TotpKey
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Holds no state; read is the only non-private member, and field, cardExpiry and isoDate exist to
 * serve it.
 */
internal object OnePasswordItems {
    /**
     * Category codes are compared as strings with the item's categoryUuid; any code not listed
     * here falls to the note branch of read.
     */
    private const val LOGIN = "001"
    private const val CREDIT_CARD = "002"
    private const val SECURE_NOTE = "003"
    private const val PASSWORD = "005"
    private const val DOCUMENT = "006"
    private const val DRIVER_LICENSE = "103"
    private const val PASSPORT = "106"
    private const val SOCIAL_SECURITY = "108"

    /** The item as a vault record, or null for a kind that carries nothing to keep (a document). */
    fun read(obj: JsonObject?, importedAt: Long): OnePasswordItem? {
        obj ?: return null
        // A missing categoryUuid reads as empty, matches no constant, and so ends in the note
        // branch.
        val category = obj["categoryUuid"]?.str().orEmpty()
        // Documents return null before anything else is parsed.
        if (category == DOCUMENT) return null
        val overview = obj["overview"]?.obj()
        val details = obj["details"]?.obj()
        val title = overview?.get("title")?.str().orEmpty().trim()
        val memo = details?.get("notesPlain")?.str().orEmpty()
        // Fields of every section are flattened into one mutable list, and a field with neither
        // text nor a date number is dropped, so later branches never see blank entries.
        val fields = details?.get("sections")?.arr().orEmpty().flatMap { section ->
            section.obj()?.get("fields")?.arr().orEmpty().mapNotNull { field(it.obj()) }
        }.filter { it.text.isNotEmpty() || it.number != null }.toMutableList()
        // Removes and returns the first field in list order whose id is any of ids, so the order
        // of ids sets no priority; whatever is never taken stays behind as a custom field or a
        // note line.
        fun take(vararg ids: String): Field? =
            fields.firstOrNull { it.id in ids }?.also { fields.remove(it) }

        // The note branch returns null for a kind other than SECURE_NOTE whose title and body are
        // both empty, so only secure notes survive with nothing in them.
        return when (category) {
            LOGIN, PASSWORD -> {
                val loginFields = details?.get("loginFields")?.arr().orEmpty().mapNotNull { it.obj() }
                // The value of the first login field with that designation, or empty when none has
                // it.
                fun designated(name: String) = loginFields.firstOrNull { it["designation"]?.str() == name }
                    ?.get("value")?.str().orEmpty()
                // The overview url comes first, then each entry of urls; after trimming, dropping
                // blanks and removing duplicates, the first becomes the URL and the rest go into
                // the notes as URL lines.
                val urls = (listOfNotNull(overview?.get("url")?.str()) +
                    overview?.get("urls")?.arr().orEmpty().map { it.obj()?.get("url")?.str().orEmpty() })
                    .map(String::trim).filter(String::isNotEmpty).distinct()
                val totpField = fields.firstOrNull { it.kind == "totp" }
                // A totp field whose key TotpKey.normalize rejects (returns null) stays in fields
                // and ends up as a custom field instead.
                val totp = totpField?.let { TotpKey.normalize(it.text) }
                if (totp != null) fields.remove(totpField)
                // Only the first tag reaches tagName; it is null when there are no tags.
                val tag = overview?.get("tags")?.arr()?.firstOrNull()?.str()
                OnePasswordItem.Login(
                    LoginItem(
                        name = title,
                        username = designated("username"),
                        password = designated("password").ifEmpty { details?.get("password")?.str().orEmpty() },
                        url = urls.firstOrNull().orEmpty(),
                        notes = joinNotes(memo, urls.drop(1).map { "URL" to it }),
                        category = tagName(tag),
                        customFields = fields.map { it.custom() },
                        modifiedAt = importedAt,
                        totp = totp.orEmpty(),
                    ),
                )
            }
            CREDIT_CARD -> {
                // For "4111 1111 1111 1234" the full number keeps its spaces, while last4 filters
                // the digits and keeps "1234".
                val number = take("ccnum")?.text.orEmpty().trim()
                // A numeric expiry goes through cardExpiry; if there is no number or its month is
                // out of range, the field's text is used.
                val expiry = take("expiry")
                OnePasswordItem.Card(
                    CardItem(
                        bankLabel = title,
                        type = "",
                        last4 = number.filter(Char::isDigit).takeLast(4),
                        fullNumber = number,
                        expiry = expiry?.number?.let { cardExpiry(it) } ?: expiry?.text.orEmpty(),
                        cvv = take("cvv")?.text.orEmpty(),
                        holder = take("cardholder")?.text.orEmpty(),
                        notes = memo,
                        customFields = fields.map { it.custom() },
                    ),
                )
            }
            // Passport and driver licence map to their own IdType, and social security becomes
            // NATIONAL_ID; the name prefers a name field over the title, and nationality prefers a
            // nationality field over a country one.
            DRIVER_LICENSE, PASSPORT, SOCIAL_SECURITY -> OnePasswordItem.Id(
                IdItem(
                    type = when (category) {
                        PASSPORT -> IdType.PASSPORT
                        DRIVER_LICENSE -> IdType.DRIVER_LICENSE
                        else -> IdType.NATIONAL_ID
                    }.code,
                    name = (take("fullname", "full_name", "name")?.text ?: title).trim(),
                    documentNumber = take("number")?.text.orEmpty(),
                    dob = take("birthdate")?.let(::isoDate).orEmpty(),
                    expiry = take("expiry_date")?.let(::isoDate).orEmpty(),
                    nationality = (take("nationality") ?: take("country", "issuing_country"))?.text.orEmpty(),
                    issueDate = take("issue_date")?.let(::isoDate).orEmpty(),
                    notes = memo,
                    customFields = fields.map { it.custom() },
                ),
            )
            // Secure notes, identities and every other kind keep their fields as lines of a note.
            else -> OnePasswordItem.Note(
                title,
                listOf(fields.joinToString("\n") { "${it.label}: ${isoDate(it)}" }, memo.trim())
                    .filter(String::isNotEmpty).joinToString("\n\n"),
            ).takeIf { category == SECURE_NOTE || it.title.isNotEmpty() || it.body.isNotEmpty() }
        }
    }

    /** A section field: `value` holds one key naming its kind, with a string, number or object. */
    private fun field(obj: JsonObject?): Field? {
        // A field without a value object, or with an empty one, yields null and is skipped by
        // mapNotNull in read.
        val value = obj?.get("value")?.obj()?.entries?.firstOrNull() ?: return null
        val (kind, content) = value
        val text = when (content) {
            is JsonPrimitive -> content.str()
            // Object values (an email, an address) join their parts.
            is JsonObject -> content.values.map { it.str().trim() }.filter(String::isNotEmpty).joinToString(", ")
            else -> ""
        }
        // Only date and monthYear kinds keep a number, and only when the primitive parses as a
        // long; otherwise isoDate and cardExpiry fall back to the text.
        val number = (content as? JsonPrimitive)?.takeIf { kind == "date" || kind == "monthYear" }?.longOrNull
        // The label falls back to the id, then to the literal Field, so note lines never start
        // with an empty label.
        return Field(
            obj["id"]?.str().orEmpty(),
            obj["title"]?.str().orEmpty().trim().ifEmpty { obj["id"]?.str().orEmpty() }.ifEmpty { "Field" },
            kind,
            text,
            number,
        )
    }

    /** `yyyymm` as MM/YY. */
    private fun cardExpiry(yyyymm: Long): String? {
        // 202507 splits into month 7 and year digits 25, while 202513 gives month 13 and returns
        // null.
        val month = yyyymm % 100
        if (month !in 1..12) return null
        return pad(month, 2) + "/" + pad(yyyymm / 100 % 100, 2)
    }

    /**
     * A date field (seconds since 1970) as `yyyy-MM-dd`; a month-year (`yyyymm`) as the last day of
     * that month. Any other field keeps its text.
     */
    private fun isoDate(field: Field): String {
        val n = field.number ?: return field.text
        return when (field.kind) {
            "date" -> {
                // Seconds outside MIN_INSTANT..MAX_INSTANT are not converted, and the field keeps
                // its text.
                if (n !in MIN_INSTANT..MAX_INSTANT) return field.text
                // floorDiv rounds toward negative infinity, so -1 second gives day -1 rather than
                // day 0.
                val (y, m, d) = civilDate(Math.floorDiv(n, 86_400L))
                pad(y, 4) + "-" + pad(m, 2) + "-" + pad(d, 2)
            }
            "monthYear" -> {
                val y = n / 100
                val m = n % 100
                // 202402 gives year 2024, month 2 and the day from daysInMonth(2024, 2); a month
                // outside 1..12 keeps the text.
                if (m !in 1..12) field.text
                else pad(y, 4) + "-" + pad(m, 2) + "-" + pad(daysInMonth(y, m), 2)
            }
            else -> field.text
        }
    }
}
