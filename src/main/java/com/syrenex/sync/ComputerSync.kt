/*
 * Joins the sync platform and device search for computers; listener stays null unless an
 * implementation overrides it to accept incoming connections.
 */
package com.syrenex.sync

/** The sync platform for computers: it can search for a computer and connect to it. */
interface ComputerSync : SyncPlatform, DeviceSearch {

    override suspend fun connect(timeoutMillis: Long): ComputerLink?

    /** Takes incoming connections, or `null` where this platform offers none. */
    val listener: ComputerListener? get() = null
}
