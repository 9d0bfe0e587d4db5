/*
 * Turns an index into a content type by applying contentType to that item.
 */
package com.syrenex

internal class IdsListContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
