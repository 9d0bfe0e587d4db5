package com.syrenex.sync

import com.syrenex.sys.DataDir
import com.syrenex.sys.DataFile
import java.io.File

/** A [SyncInbox] kept in the folder [dir]. */
fun SyncInbox(dir: File): SyncInbox = SyncInbox(DataDir(dir))

/**
 * The automatic sync's state, kept in [file]. [clock] gives the current time in milliseconds; it is a
 * parameter so a test can supply its own.
 */
fun AutoSyncState(
    file: File,
    clock: () -> Long = { System.currentTimeMillis() },
): AutoSyncState = AutoSyncState(
        DataFile(file),
        clock,
)
