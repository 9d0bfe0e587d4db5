/*
 * Writes the vault's logins as CSV in the columns most password managers and browsers import.
 */
package com.syrenex

/** One header row, then one row per login; cells are quoted where they need it. */
fun buildVaultCsv(vault: VaultData?): String = buildString {
    fun row(vararg cells: String) = cells.joinTo(this, ",", postfix = "\r\n") { cell ->
        if (cell.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + cell.replace("\"", "\"\"") + "\""
        else cell
    }
    row("name", "url", "username", "password", "notes", "totp", "folder")
    for (login in vault?.logins.orEmpty()) {
        row(login.name, login.url, login.username, login.password, login.notes, login.totp, login.category.orEmpty())
    }
}
