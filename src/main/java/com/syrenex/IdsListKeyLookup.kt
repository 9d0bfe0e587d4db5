/*
 * Turns an index into a lazy-list key by applying key to that IdItem.
 */
package com.syrenex

internal class IdsListKeyLookup(
    private val key: (IdItem) -> Any,
    private val items: List<IdItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
