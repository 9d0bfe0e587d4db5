/*
 * Gives every index a null content type after reading the item at that index.
 */
package com.syrenex

class IndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
