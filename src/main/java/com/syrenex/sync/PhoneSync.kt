/*
 * Adds a device name, an optional DeviceSearch that defaults to null, and advertising that passes
 * each SyncLink to onConnection.
 */
package com.syrenex.sync

interface PhoneSync : SyncPlatform {
    val deviceName: String
    val search: DeviceSearch? get() = null

    suspend fun advertise(onConnection: suspend (SyncLink) -> Unit)
}
