package com.syrenex

import com.syrenex.sync.SyncPlatform

/** The ids of the devices currently paired with [sync]. */
internal suspend fun receiveBySearchBefore(sync: SyncPlatform): Set<String> = ids(sync.pairings)
