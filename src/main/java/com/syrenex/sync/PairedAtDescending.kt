/*
 * Orders pairings newest first by comparing b's pairedAt before a's.
 */
package com.syrenex.sync

import java.util.Comparator

/** Most recently paired first. */
class PairedAtDescending : Comparator<Pairing> {
    override fun compare(a: Pairing, b: Pairing) = compareValues(b.pairedAt, a.pairedAt)
}
