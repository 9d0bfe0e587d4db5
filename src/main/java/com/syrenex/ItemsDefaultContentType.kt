/*
 * A shared, stateless function that returns null for every item, whatever its value.
 */
package com.syrenex

// Default per-item content type for lazy list items: none.
object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
