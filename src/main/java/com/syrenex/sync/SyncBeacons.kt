/*
 * Derives hourly rotating UUID tags from a pairing key with HKDF. The computer and phone sides use
 * different labels, and a flip flag gives each side a second variant. computer and phone produce
 * the tag for one slot. ofComputer and ofPhone work backwards, re-deriving candidate tags over a
 * slot range taken from around or ahead.
 */
package com.syrenex.sync

import java.util.UUID

/**
 * Rotating advertisement ids that let paired devices recognise each other
 * without broadcasting a stable identity.
 */
object SyncBeacons {

    /** Length of one beacon slot: one hour. */
    const val SLOT_MILLIS: Long = 60L * 60L * 1000L

    /** Derivation labels for the tag each side advertises. */
    private val COMPUTER = "adytum-beacon-computer-v2".encodeToByteArray()
    /**
     * The label differs from COMPUTER, so the two sides' tags differ for the same pairing, flip
     * and slot.
     */
    private val PHONE = "adytum-beacon-phone-v2".encodeToByteArray()

    private val SALT = "adytum-beacons".encodeToByteArray()

    /** Which hour a moment [millis] falls in. */
    fun slotAt(millis: Long): Long = Math.floorDiv(millis, SLOT_MILLIS)

    /**
     * The hours worth listening for when the time is [millis].
     *
     * The current one, and the one on either side of it, because the clocks of
     * the two devices never agree exactly.
     */
    fun around(millis: Long): LongRange {
        // floorDiv rounds down even before the epoch. Millis -1 gives slot -1, and millis
        // 7_200_000 gives slot 2, so the range is 1..3.
        val slot = slotAt(millis)
        return (slot - 1)..(slot + 1)
    }

    /** The hour of [millis] and the two after it. */
    fun ahead(millis: Long): LongRange {
        // From millis 7_200_000 the range is 2..4.
        val slot = slotAt(millis)
        return slot..(slot + 2)
    }

    fun computer(pairing: Pairing, flip: Boolean, slot: Long): UUID =
        derive(pairing.key, COMPUTER, flip, slot)

    fun phone(pairing: Pairing, flip: Boolean, slot: Long): UUID =
        derive(pairing.key, PHONE, flip, slot)

    /**
     * What a tag seen on the air means, or nothing.
     *
     * Every pairing is tried for every hour in [slots], with both flips.
     */
    fun ofComputer(id: UUID, pairings: List<Pairing>, slots: LongRange): Sighting? =
        find(id, pairings, slots, ::computer)

    fun ofPhone(id: UUID, pairings: List<Pairing>, slots: LongRange): Sighting? =
        find(id, pairings, slots, ::phone)

    /** Which pairing was seen, and with which flip. */
    class Sighting(val pairing: Pairing, val flip: Boolean)

    private fun find(
        tag: UUID,
        paired: List<Pairing>,
        slots: LongRange,
        derive: (Pairing, Boolean, Long) -> UUID,
    ): Sighting? {
        // Pairings are tried in list order, slots in ascending order, and flip false before true.
        // The first match wins, at up to two derivations per pairing per slot. An empty list or
        // range returns null.
        for (pairing in paired) {
            for (slot in slots) {
                if (derive(pairing, false, slot) == tag) {
                    return Sighting(pairing, flip = false)
                }
                if (derive(pairing, true, slot) == tag) {
                    return Sighting(pairing, flip = true)
                }
            }
        }

        return null
    }

    private fun derive(key: ByteArray, side: ByteArray, flip: Boolean, slot: Long): UUID {
        // The slot as 8 bytes, most significant first: slot 2 becomes seven zero bytes followed by
        // 2.
        val moment = ByteArray(8) { (slot ushr (8 * (7 - it))).toByte() }

        // The info input is the side label, then one flip byte, then the slot bytes. The 16 output
        // bytes fill one UUID.
        val seed = SyncCrypto.hkdf(
            key,
            SALT,
            side + byteArrayOf(if (flip) 1 else 0) + moment,
            16,
        )

        // Mark the bytes as a random (version 4, IETF variant) UUID.
        seed[6] = (seed[6].toInt() and 0x0f or 0x40).toByte()
        seed[8] = (seed[8].toInt() and 0x3f or 0x80).toByte()

        var most = 0L
        var least = 0L
        // Bytes 0 to 7 form the high long and bytes 8 to 15 the low long, big-endian. Masking with
        // 0xff stops a negative byte from sign-extending over earlier bytes.
        for (i in 0 until 8) {
            most = most shl 8 or (seed[i].toLong() and 0xff)
        }
        for (i in 8 until 16) {
            least = least shl 8 or (seed[i].toLong() and 0xff)
        }

        return UUID(most, least)
    }
}
