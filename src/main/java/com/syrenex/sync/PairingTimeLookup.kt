/*
 * A null result cannot tell a missing id from a stored null value.
 */
package com.syrenex.sync

/** Looks up the value stored for an id in [times]. */
internal class PairingTimeLookup(private val times: HashMap<String, Long?>) : (String?) -> Long? {
    override fun invoke(id: String?): Long? = times[id]
}
