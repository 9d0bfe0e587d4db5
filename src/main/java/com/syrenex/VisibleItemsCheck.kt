/*
 * Suspendable predicate over lazy list layout info that is true once at least one item is visible.
 */
package com.syrenex

import androidx.compose.foundation.lazy.LazyListLayoutInfo

internal class VisibleItemsCheck : suspend (LazyListLayoutInfo) -> Boolean {
    override suspend fun invoke(info: LazyListLayoutInfo): Boolean = info.visibleItemsInfo.isNotEmpty()
}
