package com.syrenex

import com.syrenex.sync.SyncPlatform

/** Forgets the pairings of [sync] added since [before] was taken. */
internal suspend fun receiveBySearchForget(sync: SyncPlatform, before: Set<String>) =
    forgetAddedSince(sync.pairings, before)
