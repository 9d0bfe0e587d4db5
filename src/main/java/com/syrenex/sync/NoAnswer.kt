/*
 * Declares a private function object that ignores its text and returns null.
 */
package com.syrenex.sync

private object NoAnswer : (String) -> Nothing? {
    override fun invoke(text: String): Nothing? = null
}
