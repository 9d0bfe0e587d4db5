/*
 * Turns a JSON export into an import outcome: plain exports into vault items, folders into
 * categories; a password-protected export waits for its password, and the forms that cannot be
 * opened here (locked to an account, or sealed with Argon2) are named as such.
 */
package com.syrenex

import com.syrenex.totp.TotpKey
import kotlinx.serialization.json.Json

/**
 * Unknown keys are ignored, so export fields the model does not declare do not fail decoding.
 */
private val bwJson = Json { ignoreUnknownKeys = true }

internal fun parseBitwarden(text: String, importedAt: Long): ImportOutcome {
    // Any decoding failure, including text that is not JSON, ends as Unrecognized rather than
    // throwing.
    val export = runCatching { bwJson.decodeFromString<BwExport>(text) }.getOrNull()
        ?: return ImportOutcome.Unrecognized
    // Order matters: an encrypted export without a password is account-locked, then Argon2 is
    // reported, and only then are the fields needed to unlock with a password checked.
    if (export.encrypted) {
        if (!export.passwordProtected) return ImportOutcome.BitwardenAccountLocked
        if (export.kdfType == BitwardenLocked.ARGON2ID) return ImportOutcome.BitwardenArgon2
        // Iterations are kept only when they fit an Int; a missing or larger value leaves
        // iterations null, which makes the file Unrecognized below.
        val iterations = export.kdfIterations?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
        if (export.salt == null || export.data == null || export.encKeyValidation == null || iterations == null) {
            return ImportOutcome.Unrecognized
        }
        return ImportOutcome.BitwardenPasswordLocked(
            BitwardenLockedFile(export.salt, iterations, export.encKeyValidation, export.data),
        )
    }
    // A plain export must have an items list; without one it is Unrecognized.
    val items = export.items ?: return ImportOutcome.Unrecognized
    // Folder ids map to display names; with duplicate ids, the later folder wins.
    val folders = export.folders.orEmpty().associate { it.id to folderName(it.name) }

    val logins = ArrayList<LoginItem>()
    val cards = ArrayList<CardItem>()
    val ids = ArrayList<IdItem>()
    val notes = ArrayList<NoteItem>()
    // Counts items matching no branch, including a type 1, 3 or 4 item without its matching
    // sub-object.
    var skipped = 0
    for (item in items) {
        val name = item.name.orEmpty().trim()
        val memo = item.notes.orEmpty()
        // Fields with a null or empty value are dropped, an empty name becomes "Field", and type 1
        // marks the field hidden.
        val custom = item.fields.mapNotNull { f ->
            f.value?.takeIf { it.isNotEmpty() }?.let { CustomField(f.name.orEmpty().ifEmpty { "Field" }, it, f.type == 1) }
        }
        val login = item.login
        val card = item.card
        val identity = item.identity
        when {
            item.type == 1 && login != null -> {
                // URIs are trimmed and blank ones dropped. The first becomes the login URL and the
                // rest go to the notes as "URL" lines.
                val urls = login.uris.mapNotNull { it.uri?.trim()?.ifEmpty { null } }
                val rawTotp = login.totp.orEmpty().trim()
                // The raw text is passed to the notes under "TOTP" only when normalizing gave no
                // key, so a key that can't be used is not lost.
                val totp = rawTotp.takeIf { it.isNotEmpty() }?.let { TotpKey.normalize(it) }
                logins.add(
                    LoginItem(
                        name = name,
                        username = login.username.orEmpty(),
                        password = login.password.orEmpty(),
                        url = urls.firstOrNull().orEmpty(),
                        notes = joinNotes(memo, urls.drop(1).map { "URL" to it } + listOf("TOTP" to rawTotp.takeIf { totp == null })),
                        category = folders[item.folderId],
                        customFields = custom,
                        modifiedAt = importedAt,
                        totp = totp.orEmpty(),
                    ),
                )
            }
            // Secure notes need no sub-object. Custom fields are folded into the body, and the
            // colour key depends on how many notes were imported before this one.
            item.type == 2 -> notes.add(
                NoteItem(
                    title = name,
                    body = joinNotes(memo, custom.map { it.label to it.value }),
                    colorKey = NoteColors.keyForNew(notes.size),
                    createdAt = importedAt,
                    modifiedAt = importedAt,
                ),
            )
            item.type == 3 && card != null -> {
                val number = card.number.orEmpty().trim()
                // The month must parse to 1–12 and the year be at least 2 digits, else the expiry
                // is empty. For month "3" and year "2027", expiry is "03/27".
                val month = card.expMonth?.trim()?.toIntOrNull()?.takeIf { it in 1..12 }
                val year = card.expYear?.trim()?.takeIf { it.length >= 2 && it.all(Char::isDigit) }
                cards.add(
                    CardItem(
                        bankLabel = name,
                        type = "",
                        last4 = number.filter(Char::isDigit).takeLast(4),
                        fullNumber = number,
                        expiry = if (month == null || year == null) "" else month.toString().padStart(2, '0') + "/" + year.takeLast(2),
                        cvv = card.code.orEmpty(),
                        holder = card.cardholderName.orEmpty(),
                        notes = memo,
                        customFields = custom,
                    ),
                )
            }
            item.type == 4 && identity != null -> {
                // Non-empty name parts are joined with spaces; if none remain, the item's own name
                // is used.
                val fullName = listOfNotNull(identity.firstName, identity.middleName, identity.lastName)
                    .map(String::trim).filter(String::isNotEmpty).joinToString(" ")
                val passport = identity.passportNumber?.trim()?.ifEmpty { null }
                val license = identity.licenseNumber?.trim()?.ifEmpty { null }
                // The document type follows the first number present, passport before licence,
                // with national ID as the fallback.
                val type = when {
                    passport != null -> IdType.PASSPORT
                    license != null -> IdType.DRIVER_LICENSE
                    else -> IdType.NATIONAL_ID
                }
                ids.add(
                    IdItem(
                        type = type.code,
                        name = fullName.ifEmpty { name },
                        documentNumber = (passport ?: license ?: identity.ssn).orEmpty(),
                        dob = "",
                        expiry = "",
                        nationality = identity.country.orEmpty(),
                        notes = joinNotes(
                            memo,
                            listOf(
                                "Title" to identity.title,
                                "Company" to identity.company,
                                "Email" to identity.email,
                                "Phone number" to identity.phone,
                                "Username" to identity.username,
                                "Address" to identity.address1,
                                "Address line 2" to identity.address2,
                                "Address line 3" to identity.address3,
                                "City" to identity.city,
                                "State" to identity.state,
                                "ZIP code" to identity.postalCode,
                                "SSN" to identity.ssn.takeIf { type != IdType.NATIONAL_ID },
                                "License number" to license.takeIf { type == IdType.PASSPORT },
                            ),
                        ),
                        customFields = custom,
                    ),
                )
            }
            else -> skipped++
        }
    }
    // Skipped is reported alongside the items, so the outcome shows how many entries were not
    // imported.
    return ImportOutcome.Success(ImportData(logins, cards, ids, skipped, notes))
}
