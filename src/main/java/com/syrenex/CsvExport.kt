/*
 * Writes the vault's logins as CSV in the columns most password managers and browsers import, and
 * the settings row that exports them once the master password is confirmed.
 */
package com.syrenex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.syrenex.res.Res
import com.syrenex.res.action_continue
import com.syrenex.res.csv_export_body
import com.syrenex.res.csv_export_failed
import com.syrenex.res.csv_export_saved
import com.syrenex.res.csv_export_subtitle
import com.syrenex.res.csv_export_title
import com.syrenex.res.lock_wrong_password
import com.syrenex.sys.todayIsoDate
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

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

/**
 * The settings row "Export logins as CSV": asks for the master password ([csvExportVerify]), then
 * opens the save picker and writes the CSV there ([csvExportSave]).
 */
@Composable
fun CsvExportRow() {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    val asking = remember { mutableStateOf(false) }
    val csvBusy = remember { mutableStateOf(false) }
    val csvError = remember { mutableStateOf<String?>(null) }
    val verified = remember { mutableStateOf(false) }
    val wrongPassword = stringResource(Res.string.lock_wrong_password)
    val savedMsg = stringResource(Res.string.csv_export_saved)
    val failedMsg = stringResource(Res.string.csv_export_failed)
    val name = "adytum-logins-${todayIsoDate()}.csv"
    val saveFile = platform.rememberSaveFile(name) { file ->
        scope.launch { csvExportSave(platform, savedMsg, failedMsg, repository, file) }
    }
    // A confirmed password closes the prompt and opens the save picker.
    LaunchedEffect(verified.value) {
        if (verified.value) {
            verified.value = false
            asking.value = false
            saveFile(name)
        }
    }

    NavRow(
        icon = Icons.Default.SaveAlt,
        title = stringResource(Res.string.csv_export_title),
        subtitle = stringResource(Res.string.csv_export_subtitle),
        onClick = { asking.value = true },
    )
    if (asking.value) {
        MasterPasswordDialog(
            title = stringResource(Res.string.csv_export_title),
            body = stringResource(Res.string.csv_export_body),
            confirmLabel = stringResource(Res.string.action_continue),
            error = csvError.value,
            busy = csvBusy.value,
            onConfirm = { entered ->
                scope.launch { csvExportVerify(wrongPassword, csvBusy, repository, entered, csvError, verified) }
            },
            onDismiss = {
                if (!csvBusy.value) {
                    asking.value = false
                    csvError.value = null
                }
            },
        )
    }
}
