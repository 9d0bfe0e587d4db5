/*
 * Generic index-to-key mapper that passes both the index and its item to key.
 */
package com.syrenex

internal class LoginRowsKeyLookup<T>(
    private val key: (index: Int, item: T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
