/*
 * Contract for listing and adding pairings, and for removing them by id.
 */
package com.syrenex.sync

interface PairingStore {
    fun pairings(): List<Pairing>
    fun add(pairing: Pairing)
    fun remove(id: String)
}
