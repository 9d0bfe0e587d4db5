/*
 * Maps a list index to that item's key; an out-of-range index throws.
 */
package com.syrenex

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
