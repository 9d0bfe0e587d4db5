/*
 * Draws one row of a lazy list of logins. It reads the login at index from items, wraps the open
 * and edit callbacks into no-argument actions, and hands them to LoginRow. An indented, faint
 * divider follows each row except the last one in logins.
 */
package com.syrenex

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CategoryItemContent(
    private val items: List<LoginItem>,
    private val onOpenLogin: (LoginItem) -> Unit,
    private val onEditLogin: (LoginItem) -> Unit,
    private val logins: List<LoginItem>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val login = items[index]
        // Keyed on callback and login, so the same action objects survive recomposition until
        // either changes.
        val openLogin = remember(onOpenLogin, login) { CategoryLoginOpenAction(onOpenLogin, login) }
        val editLogin = remember(onEditLogin, login) { CategoryLoginEditAction(onEditLogin, login) }
        LoginRow(login, openLogin, editLogin)
        // With three logins, lastIndex is 2, so rows 0 and 1 get dividers and row 2 does not.
        if (index < logins.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = 66.dp),
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
            )
        }
    }
}
