/*
 * Content type selector that returns null for any item, so no explicit content type is given.
 */
package com.syrenex

internal object IdsListDefaultContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
