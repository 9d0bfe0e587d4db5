/*
 * Reads a CSV export of logins. The header row decides the reader: LastPass, one of the apps in
 * CsvApp, or the common columns most managers and browsers write (name, url, username, password,
 * notes, totp, folder). Header names are matched lower-cased.
 */
package com.syrenex

import com.syrenex.autofill.hostOf
import com.syrenex.totp.TotpKey

/** `memo`, then a `label: value` line for every extra with a value. */
fun joinNotes(memo: String, extras: List<Pair<String, String?>>): String {
    val lines = extras.mapNotNull { (label, value) ->
        value?.trim()?.ifEmpty { null }?.let { "$label: $it" }
    }
    return listOf(memo.trim(), lines.joinToString("\n")).filter(String::isNotEmpty).joinToString("\n\n")
}

/** The items of a CSV export, or null when its header names no login columns. */
fun parseGenericCsv(text: String, importedAt: Long): ImportData? {
    val rows = csvRows(text).filter { row -> row.any(String::isNotBlank) }
    val header = rows.firstOrNull()?.map { it.trim().lowercase() } ?: return null
    val app = csvAppOf(header)
    val lastPass = app == null && isLastPassHeader(header)
    fun column(vararg names: String) = names.firstOrNull { it in header }
    val nameCol = column("name", "title")
    val urlCol = column("url", "login_uri", "website", "origin_url")
    val userCol = column("username", "login_username", "login", "user", "email")
    val passCol = column("password", "login_password", "pwd")
    val noteCol = column("notes", "note", "extra", "comments")
    val totpCol = column("totp", "login_totp", "otpauth", "otp", "otpsecret")
    val folderCol = column("folder", "grouping", "group", "category")
    if (app == null && (userCol == null || passCol == null)) return null

    val records = rows.drop(1).map { cells ->
        header.indices.associate { i -> header[i] to cells.getOrElse(i) { "" } } to cells.drop(header.size)
    }
    // Groups that all share one root (a KeePass "Root" group) lose that root.
    val folders = records.map { (row, _) -> folderName(folderCol?.let { row[it] }) }
        .let { if (folderCol == "group") withoutRootGroup(it) else it }

    val logins = ArrayList<LoginItem>()
    val cards = ArrayList<CardItem>()
    val ids = ArrayList<IdItem>()
    val notes = ArrayList<NoteItem>()
    var skipped = 0
    fun note(title: String, body: String) = notes.add(
        NoteItem(
            title = title, body = body, colorKey = NoteColors.keyForNew(notes.size),
            createdAt = importedAt, modifiedAt = importedAt,
        ),
    )

    records.forEachIndexed { index, (row, rest) ->
        fun cell(col: String?) = col?.let { row[it] }.orEmpty()
        val title = cell(nameCol).trim()
        if (lastPass && cell(urlCol).trim() == LASTPASS_NOTE_URL) {
            when (val item = lastPassNote(title, cell(noteCol))) {
                is LastPassItem.Card -> cards.add(item.card)
                is LastPassItem.Id -> ids.add(item.id)
                is LastPassItem.Note -> note(item.title, item.body)
            }
            return@forEachIndexed
        }
        val appRow = app?.let { AppCsvRows.read(it, row, rest) } ?: AppRow.Login()
        when (appRow) {
            AppRow.Skip -> skipped++
            is AppRow.Card -> cards.add(appRow.card)
            is AppRow.Note -> note(appRow.title, appRow.body)
            is AppRow.Login -> {
                val username = cell(userCol).ifEmpty { cell("email") }
                val password = cell(passCol)
                val urls = (appRow.urls ?: listOf(cell(urlCol))).map(String::trim).filter(String::isNotEmpty)
                val rawTotp = appRow.totp.ifEmpty { cell(totpCol) }.trim()
                val totp = rawTotp.takeIf { it.isNotEmpty() }?.let { TotpKey.normalize(it) }
                // Firefox lists its own account sign-in as a row; it is no website login.
                if (title.isEmpty() && username.isEmpty() && password.isEmpty() && urls.isEmpty() ||
                    urls.firstOrNull() == FIREFOX_ACCOUNT_URL
                ) {
                    skipped++
                    return@forEachIndexed
                }
                logins.add(
                    LoginItem(
                        name = title.ifEmpty { urls.firstOrNull()?.let { hostOf(it) } ?: username },
                        username = username,
                        password = password,
                        url = urls.firstOrNull().orEmpty(),
                        notes = joinNotes(
                            cell(noteCol),
                            urls.drop(1).map { "URL" to it } + listOf("TOTP" to rawTotp.takeIf { totp == null }),
                        ),
                        category = folders[index],
                        customFields = appRow.fields,
                        modifiedAt = importedAt,
                        totp = totp.orEmpty(),
                    ),
                )
            }
        }
    }
    return ImportData(logins, cards, ids, skipped, notes)
}

/**
 * The cells of each CSV line, with quoted cells (doubled quotes inside) that may span lines. The
 * separator is a comma, or a semicolon or tab when the first line has more of those.
 */
internal fun csvRows(text: String): List<List<String>> {
    val firstLine = text.substringBefore('\n')
    val separator = listOf(',', ';', '\t').maxBy { c -> firstLine.count { it == c } }
    val rows = ArrayList<List<String>>()
    var row = ArrayList<String>()
    val cell = StringBuilder()
    var quoted = false
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            c == '"' && (quoted || cell.isEmpty()) -> quoted = !quoted
            quoted -> cell.append(c)
            c == separator -> { row.add(cell.toString()); cell.clear() }
            c == '\r' -> {}
            c == '\n' -> { row.add(cell.toString()); cell.clear(); rows.add(row); row = ArrayList() }
            else -> cell.append(c)
        }
        i++
    }
    if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
    return rows
}
