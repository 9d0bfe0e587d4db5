/*
 * Returns a null content type for every index, though reading items can still throw.
 */
package com.syrenex

internal class CategoryContentType(
    private val items: List<LoginItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
