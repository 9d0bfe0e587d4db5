/*
 * Returns null for every item, so grid items carry no distinguishing content type.
 */
package com.syrenex

object NotesGridDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
