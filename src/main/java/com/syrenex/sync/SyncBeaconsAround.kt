/*
 * Adapts SyncBeacons.around into a plain function from a moment to a range.
 */
package com.syrenex.sync

/** Hands a moment to [SyncBeacons.around]. */
internal class SyncBeaconsAround(private val beacons: SyncBeacons) : (Long) -> LongRange {
    override fun invoke(moment: Long): LongRange = beacons.around(moment)
}
