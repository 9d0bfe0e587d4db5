/*
 * Key selector that returns null for any item, so no explicit key is given.
 */
package com.syrenex

internal object IdsListNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
