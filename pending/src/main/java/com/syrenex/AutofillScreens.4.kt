/*
 * Renders the autofill login picker as one lazy list whose sections change with the search query.
 * The caller owns the query state and every login list. Typing writes the query, and the list is
 * rebuilt from it: suggested logins come first only while the query is blank, then the remaining
 * results, then an empty-state message when nothing else is listed.
 */
package com.syrenex

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrenex.res.Res
import com.syrenex.res.autofill_for
import com.syrenex.res.autofill_no_logins
import com.syrenex.res.autofill_suggested_for_place
import com.syrenex.res.search_no_results
import com.syrenex.res.search_placeholder
import org.jetbrains.compose.resources.stringResource

// Scrollable body of the autofill picker: the search field, the suggested logins,
// the remaining logins and the empty-state message.
@Composable
private fun AutofillPickContent(
    place: String,
    results: List<LoginItem>,
    suggestedIds: Set<String>,
    suggested: List<LoginItem>,
    onPick: (LoginItem) -> Unit,
    all: List<LoginItem>,
    query: MutableState<String>,
    inner: PaddingValues,
) {
    // The inner padding comes from the caller, and imePadding keeps the last rows reachable above
    // the on-screen keyboard.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(inner).imePadding(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 20.dp, vertical = 4.dp),
    ) {
        item {
            // With a blank place the "for" caption and its spacer are skipped, so the search field
            // sits at the top.
            if (place.isNotBlank()) {
                Text(stringResource(Res.string.autofill_for, place),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
            }
            // The field writes straight into the caller's MutableState, so each keystroke
            // recomposes this list.
            OutlinedTextField(
                value = query.value, onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(Res.string.search_placeholder)) },
                leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true,
                shape = RoundedCornerShape(16.dp),
            )
            Spacer(Modifier.height(8.dp))
        }
        // While no query is typed, suggested logins are listed apart and left out of the rest.
        val rest = if (query.value.isBlank()) results.filter { it.id !in suggestedIds } else results
        if (query.value.isBlank() && suggested.isNotEmpty()) {
            item {
                Text(stringResource(Res.string.autofill_suggested_for_place),
                    style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            }
            // The "s-" prefix keeps these keys apart from the plain ids used for the rest. So the
            // same login can appear in both lists without a duplicate key.
            items(suggested, key = { "s-" + it.id }) { AutofillRow(it) { onPick(it) } }
            // The gap is added only when more rows follow the suggestions.
            if (rest.isNotEmpty()) item { Spacer(Modifier.height(8.dp)) }
        }
        items(rest, key = { it.id }) { AutofillRow(it) { onPick(it) } }
        // Suggestions already fill the screen when the query is blank and some exist. For example,
        // a blank query with two suggestions that make up all the results leaves rest empty and
        // shows no message.
        if (rest.isEmpty() && (query.value.isNotBlank() || suggested.isEmpty())) {
            item {
                // The "no logins" message is chosen only when the caller has no logins at all.
                // Otherwise the search simply matched nothing.
                Text(
                    stringResource(
                        if (all.isEmpty()) Res.string.autofill_no_logins
                        else Res.string.search_no_results,
                    ),
                    modifier = Modifier.padding(vertical = 24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The trailing spacer leaves room below the last row.
        item { Spacer(Modifier.height(8.dp)) }
    }
}
