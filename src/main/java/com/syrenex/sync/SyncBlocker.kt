package com.syrenex.sync

/** What stands between this device and a synchronization, when something does. */
enum class SyncBlocker { BLUETOOTH_OFF, PERMISSION, UNSUPPORTED }
