/*
 * Checks whether background work is limited and opens a place to lift it.
 */
package com.syrenex.sync

/** Whether the OS limits this app's background work, and a way to ask it to stop. */
interface BackgroundLimit {
    fun limited(): Boolean

    /** Opens where the limit can be lifted. */
    fun open()
}
