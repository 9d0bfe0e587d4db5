/*
 * Same lookup but only for non-null ids; a null result still means missing or stored null.
 */
package com.syrenex.sync

/** Looks up the value stored for a non-null id in [times]. */
internal class PairingTimeLookupChecked(private val times: HashMap<String, Long?>) : (String) -> Long? {
    override fun invoke(id: String): Long? = times[id]
}
