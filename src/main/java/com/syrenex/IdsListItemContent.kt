/*
 * Renders the IdItem at index as an IdCardFace, passing it a remembered no-argument open action
 * built from onOpen and that item.
 */
package com.syrenex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class IdsListItemContent(
    private val items: List<IdItem>,
    private val onOpen: (IdItem) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val id = items[index]
        // Rebuilt only when onOpen or the item changes, keeping the callback stable.
        val openId = remember(onOpen, id) { IdsListOpenAction(onOpen, id) }
        IdCardFace(id, Modifier, true, openId)
    }
}
