/*
 * Suspends until the watcher's close returns; anything it throws reaches the caller.
 */
package com.syrenex.sync

/** Closes the watcher. */
internal suspend fun closeWatcher(watcher: BluetoothWatcher) {
    watcher.close()
}
