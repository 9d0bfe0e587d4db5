/*
 * Builds a lazy-list key for an index from both the index and its item.
 */
package com.syrenex

internal class CategoryKeyLookup(
    private val key: (index: Int, item: LoginItem) -> Any,
    private val items: List<LoginItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
