/*
 * The logins of one category, found by its name, with edit in the top bar and "Add logins" below
 * the list. The picker lists the logins of other categories or of none; the chosen ones are moved
 * into this category through the repository. The fixed labels and icons come from
 * ComposableSingletons.BrowseScreen.
 */
package com.syrenex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.add_logins
import com.syrenex.res.vault_empty
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the logins whose category equals name exactly. Back, edit and login taps go to the
 * callbacks, while adding logins is handled here through the repository.
 */
@Composable
fun CategoryContentsScreen(
    name: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onOpenLogin: (LoginItem) -> Unit,
    onEditLogin: (LoginItem) -> Unit,
) {
    val repository = LocalVaultRepository.current
    val vault by repository.vault.collectAsState()
    // A null vault gives an empty list, so the screen shows its empty message instead of failing.
    val all = vault?.logins.orEmpty()
    // The filter runs again only when the login list or the name changes; with logins in Work,
    // Home and no category and name Work, only the first is kept.
    val logins = remember(all, name) { all.filter { it.category == name } }
    // True while the picker dialog is open; the dialog is drawn after the scaffold, outside the
    // list.
    var picking by remember { mutableStateOf(false) }

    CollapsingTitleScaffold(
        title = name,
        onBack = onBack,
        actions = {
            IconButton(onClick = onEdit, modifier = Modifier.handCursor(), content = ComposableSingletons.BrowseScreen.editIcon)
        },
    ) { padding ->
        val direction = LocalLayoutDirection.current
        // Start and end padding are resolved against the layout direction, so the extra 8dp lands
        // on the right sides in right-to-left layouts; the bottom gets 16dp beyond the scaffold
        // inset.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = padding.calculateStartPadding(direction) + 8.dp,
                top = padding.calculateTopPadding(),
                end = padding.calculateEndPadding(direction) + 8.dp,
                bottom = padding.calculateBottomPadding() + 16.dp,
            ),
        ) {
            // Built once per list content pass and shared by every row index below.
            val content = CategoryItemContent(logins, onOpenLogin, onEditLogin, logins)
            // The count, key lookup and content type all read the same logins list, so an index
            // means the same login in all three.
            items(
                count = logins.size,
                key = CategoryKeyLookup({ _, login -> login.id }, logins),
                contentType = CategoryContentType(logins),
                itemContent = { index -> content.invoke(this, index) },
            )
            // With no logins, the empty message comes before the add button, which stays so an
            // empty category can still be filled.
            if (logins.isEmpty()) {
                item {
                    Text(
                        stringResource(Res.string.vault_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            item {
                PressScaleOutlinedButton(
                    onClick = { picking = true },
                    modifier = Modifier.padding(top = 12.dp, start = 8.dp),
                    content = ComposableSingletons.BrowseScreen.addLoginsButtonContent,
                )
            }
        }
    }
    // The dialog's own state lives only while picking is true, so each opening starts with nothing
    // chosen.
    if (picking) {
        // Candidates are all logins whose category differs from name, including those with no
        // category, since null never equals the name. onAdd closes the dialog before moving the
        // chosen ids.
        AddLoginsDialog(
            candidates = all.filter { it.category != name },
            onAdd = { ids ->
                picking = false
                repository.assignLoginsToCategory(ids, name)
            },
            onDismiss = { picking = false },
        )
    }
}

/** Checkboxes over [candidates]; the confirm button passes the chosen ids. */
@Composable
private fun AddLoginsDialog(candidates: List<LoginItem>, onAdd: (Set<String>) -> Unit, onDismiss: () -> Unit) {
    // Ids of the ticked candidates; the confirm button stays disabled while this set is empty.
    var chosen by remember { mutableStateOf(emptySet<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletons.BrowseScreen.addLoginsTitle,
        text = {
            if (candidates.isEmpty()) {
                // Shown above the list, which has zero rows in this case.
                Text(stringResource(Res.string.vault_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Keyed by id so rows keep their identity when the candidate list shrinks or
                // reorders.
                items(candidates.size, key = { candidates[it].id }) { index ->
                    val login = candidates[index]
                    // Builds a new set instead of changing the old one, since assigning a new
                    // value to the state is what triggers recomposition.
                    val toggle = { chosen = if (login.id in chosen) chosen - login.id else chosen + login.id }
                    Row(
                        Modifier.fillMaxWidth().handCursor().clickable(onClick = toggle).padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The checkbox and the whole row call the same toggle, so either tap flips
                        // the login once.
                        Checkbox(checked = login.id in chosen, onCheckedChange = { toggle() })
                        AvatarTile(login.name, login.colorKey, login.url, size = 32)
                        Spacer(Modifier.width(12.dp))
                        Text(login.name, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
        confirmButton = {
            PressScaleTextButton(onClick = { onAdd(chosen) }, enabled = chosen.isNotEmpty()) {
                Text(stringResource(Res.string.add_logins))
            }
        },
        dismissButton = {
            PressScaleTextButton(onClick = onDismiss, content = ComposableSingletons.BrowseScreen.cancelLabel)
        },
    )
}
