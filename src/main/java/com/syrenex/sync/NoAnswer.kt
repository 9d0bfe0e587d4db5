/*
 * Declares a private function object that ignores its text and returns null.
 */
package com.syrenex.sync

private object SyncServer1 : (String) -> Nothing? {
    override fun invoke(text: String): Nothing? = null
}
