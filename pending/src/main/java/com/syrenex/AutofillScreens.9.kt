/*
 * Builds an autofill picker that lists a login's available credential fields as tappable rows
 * inside a SubScreen, and passes the tapped row's single value to onInsert. The username row
 * appears only when it is not blank, the password row only when it is non-empty, and the one-time
 * code row only when a code supplier is given. Password and code values are masked with dots.
 * InsertIcon draws each row's tinted leading icon.
 */
package com.syrenex

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.cd_back
import com.syrenex.res.label_password
import com.syrenex.res.label_totp_code
import com.syrenex.res.label_username
import org.jetbrains.compose.resources.stringResource

// ===========================================================================================
// Insert (pick field)
// ===========================================================================================

/**
 * Lists the fields of the login; tapping one inserts that single value.
 */
@Composable
fun AutofillInsertScreen(
    login: LoginItem,
    /** The TOTP, wrapped so a code is only read out when the row is tapped. */
    code: (() -> String)?,
    onInsert: (String) -> Unit,
    onBack: () -> Unit,
) = SubScreen(
    title = login.label,
    onBack = onBack,
    navIcon = Icons.AutoMirrored.Filled.ArrowBack,
    navContentDescription = stringResource(Res.string.cd_back),
    icon = { Icon(Icons.Filled.Autorenew, null, modifier = Modifier.padding(10.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer) },
) { inner ->
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(inner),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
    ) {
        // A whitespace-only username counts as absent, unlike the password below, which shows
        // whenever it has at least one character.
        if (login.username.isNotBlank()) item {
            val label = stringResource(Res.string.label_username)
            // Keyed on onInsert and login, so the same handler is reused across recompositions and
            // rebuilt only when either changes, keeping it tied to the current login.
            val onClick = remember(onInsert, login) { { onInsert(login.username) } }
            VaultRow({ InsertIcon(Icons.Filled.Person) }, label, login.username, onClick = onClick)
        }
        if (login.password.isNotEmpty()) item {
            val label = stringResource(Res.string.label_password)
            // A fixed eight dots appear whatever the real length, so the row does not reveal how
            // long the password is.
            val dots = "•".repeat(8)
            val onClick = remember(onInsert, login) { { onInsert(login.password) } }
            VaultRow({ InsertIcon(Icons.Filled.Key) }, label, dots, onClick = onClick)
        }
        if (code != null) item {
            val label = stringResource(Res.string.label_totp_code)
            val dots = "••• •••"
            // code() is called only when the row is tapped, so the code is read at insert time,
            // not when the list is composed.
            val onClick = remember(onInsert, code) { { onInsert(code()) } }
            VaultRow({ InsertIcon(Icons.Filled.Lock) }, label, dots, onClick = onClick)
        }
        // Added in every case, even when no field rows are shown.
        item {
            trailingItemContent()
        }
    }
}

/** Leading icon of an insert row, tinted for the secondary container it sits on. */
@Composable
private fun InsertIcon(icon: ImageVector) = Surface(
    color = MaterialTheme.colorScheme.secondaryContainer,
) {
    Icon(icon, null, modifier = Modifier.padding(10.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer)
}
