/*
 * A sink function that ignores every message and always returns null.
 */
package com.syrenex.sync

/** Reports nothing, used where a pairing has nowhere useful to leave a note. */
private object NullSink : (String) -> Nothing? {
    override fun invoke(message: String): Nothing? = null
}
