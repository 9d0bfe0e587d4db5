/*
 * Brackets a span of work; NONE does nothing at either end.
 */
package com.syrenex.sync

/** Starts a span of work; [begin] returns the function that ends it. */
fun interface Awake {
    fun begin(): () -> Unit

    companion object {
        val NONE = Awake { {} }
    }
}
