package com.syrenex.sync

import androidx.compose.runtime.Composable

/**
 * What the sync screens need from the machine they are running on.
 * Sealed so that [kind] can tell the variants apart exhaustively.
 */
sealed interface SyncPlatform {
    /** Paired devices on this machine. */
    val pairings: PairingStore

    /** What currently stands in the way of syncing, or `null` if nothing does. */
    fun blocker(): SyncBlocker?

    /** The action a blocker turns into a button. */
    @Composable
    fun rememberFix(action: () -> Unit): (SyncBlocker) -> Unit

    /** Keeps the screen awake while a sync is running; does nothing by default. */
    @Composable
    fun KeepScreenOn() {
    }

    /** The "sync on its own" switch, if this platform has one. */
    val auto: AutoSyncSwitch?
        get() = null

    /** What kind of device this machine is. */
    val kind: DeviceKind
        get() = when (this) {
            is ComputerSync -> DeviceKind.COMPUTER
            is PhoneSync -> DeviceKind.ANDROID
        }
}
