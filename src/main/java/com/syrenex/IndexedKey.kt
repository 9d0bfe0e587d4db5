/*
 * Builds a key for an index by passing both the index and the item at that index to key.
 */
package com.syrenex

class IndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
