/*
 * Returns null for every item, so grid items carry no distinguishing content type.
 */
package com.syrenex

object NotesGridDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
