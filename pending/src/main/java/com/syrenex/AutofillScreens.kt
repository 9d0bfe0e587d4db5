/*
 * Compose screens for autofill: a picker that lists vault logins for a requested place, and a
 * dialog asking whether to remember an app. The picker keeps the search text in local state and
 * filters `all` through `VaultSearch.logins` on each change. While the search is blank, suggested
 * logins are pinned above the rest, and those ids are dropped below so no login appears twice.
 * Choices and cancellation go back only through the `onPick`, `onCancel`, `onRemember` and
 * `onOnce` callbacks.
 */
package com.syrenex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.action_cancel
import com.syrenex.res.autofill_all
import com.syrenex.res.autofill_just_once
import com.syrenex.res.autofill_pick_title
import com.syrenex.res.autofill_remember
import com.syrenex.res.autofill_remember_app_body
import com.syrenex.res.autofill_remember_app_title
import com.syrenex.res.autofill_suggested
import com.syrenex.res.vault_empty
import com.syrenex.res.vault_search
import org.jetbrains.compose.resources.stringResource

/**
 * Choose which login to fill. [suggested] logins are pinned at the top while the search is
 * empty; the rest of the vault stays searchable below.
 */
@Composable
fun AutofillPickScreen(
    place: String, suggested: List<LoginItem>, all: List<LoginItem>,
    onPick: (LoginItem) -> Unit, onCancel: () -> Unit,
) {
    // The search text starts empty, so the screen opens with the suggested section showing.
    val query = remember { mutableStateOf("") }
    // The filter runs again only when the query text or the `all` list changes, not on every
    // recomposition.
    val results = remember(query.value, all) { VaultSearch.logins(all, query.value) }
    // This id set is rebuilt only when `suggested` changes. It is used to drop pinned logins from
    // the lower list.
    val suggestedIds = remember(suggested) { suggested.map { it.id }.toSet() }
    CollapsingTitleScaffold(
        title = stringResource(Res.string.autofill_pick_title),
        onBack = onCancel, backIcon = Icons.Default.Close,
        backContentDescription = stringResource(Res.string.action_cancel),
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize()) {
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it },
                label = { Text(stringResource(Res.string.vault_search)) }, singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            LazyColumn(Modifier.fillMaxWidth()) {
                // A query of only spaces counts as blank, so the pinned section stays visible.
                if (suggested.isNotEmpty() && query.value.isBlank()) {
                    item { PickHeader(stringResource(Res.string.autofill_suggested)) }
                    // The "s-" prefix keeps these keys apart from the plain id keys used below,
                    // since lazy list keys must be unique.
                    items(suggested, key = { "s-${it.id}" }) { l ->
                        LoginRow(l, suggested = true, onClick = { onPick(l) }, animateItem = false)
                    }
                    item { PickHeader(stringResource(Res.string.autofill_all)) }
                }
                // For example, with suggested ids {1} and results [1, 2, 3], a blank query lists 2
                // and 3 below the pinned 1. Any typed query hides the pinned section and lists all
                // of [1, 2, 3].
                val rest = results.filter { it.id !in suggestedIds }
                items(if (query.value.isBlank()) rest else results, key = { it.id }) { l ->
                    LoginRow(l, suggested = false, onClick = { onPick(l) })
                }
                // This checks `results`, not `rest`. So when every result is pinned, no empty
                // message shows under the suggested logins.
                if (results.isEmpty()) item {
                    Text(stringResource(Res.string.vault_empty),
                        Modifier.padding(16.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Small semibold label in the muted surface colour, used for the section titles above.
 */
@Composable
private fun PickHeader(text: String) = Text(
    text, Modifier.padding(start = 4.dp, top = 12.dp, bottom = 4.dp),
    MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
)

/**
 * Asks whether to remember this app for future autofill, or to fill just this once.
 */
@Composable
fun RememberAppDialog(appLabel: String, onRemember: () -> Unit, onOnce: () -> Unit) {
    // Tapping outside the dialog or pressing back runs `onOnce`, so dismissing it means filling
    // just this once.
    AlertDialog(
        onDismissRequest = onOnce,
        title = { Text(stringResource(Res.string.autofill_remember_app_title)) },
        text = { Text(stringResource(Res.string.autofill_remember_app_body, appLabel)) },
        confirmButton = {
            TextButton(onRemember) { Text(stringResource(Res.string.autofill_remember)) }
        },
        dismissButton = {
            TextButton(onOnce) { Text(stringResource(Res.string.autofill_just_once)) }
        },
    )
}
