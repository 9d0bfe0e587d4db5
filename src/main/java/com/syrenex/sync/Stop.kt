package com.syrenex.sync

/** Ends a sync session with [reason]. */
internal class Stop(val reason: SyncFailure) : Exception()
