package com.syrenex.sync

import java.io.IOException

/**
 * No usable radio right now; [blocker] says what is in the way.
 */
class SyncUnavailable(val blocker: SyncBlocker) : IOException("Bluetooth: $blocker")
