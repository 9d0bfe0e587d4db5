/*
 * Reads a device kind from the advertised flag bits and settles which end of a link waits by
 * comparing fixed ranks: Android 1, computer 2, iOS 3.
 */
package com.syrenex.sync

/**
 * What kind of device stands at one end of a link.
 *
 * [flag] is the kind's bit in the advertised flags; [connectsFirst]
 * ranks the kinds so that both ends of a link agree on which side waits.
 */
enum class DeviceKind(internal val flag: Int, private val connectsFirst: Int) {
    COMPUTER(flag = 0x02, connectsFirst = 2),
    ANDROID(flag = 0x04, connectsFirst = 1),
    IOS(flag = 0x08, connectsFirst = 3),
    ;

    /**
     * of(0x04) gives ANDROID, while of(0x06) has both the computer and Android bits set and so
     * gives null.
     */
    companion object {

        /** The single kind whose bit is set in [flags], or null if none or several are. */
        fun of(flags: Int?): DeviceKind? = flags?.let { f ->
            entries.singleOrNull { f and it.flag != 0 }
        }

        /**
         * True when [own] ranks below [peer], false when above, and null
         * when either kind is unknown or both are the same.
         */
        fun waits(own: DeviceKind?, peer: DeviceKind?): Boolean? {
            if (own == null || peer == null || own == peer) return null
            // A computer facing iOS gets 2 < 3, so it waits; facing Android it gets false.
            return own.connectsFirst < peer.connectsFirst
        }
    }
}
