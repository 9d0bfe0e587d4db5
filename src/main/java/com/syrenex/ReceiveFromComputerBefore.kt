package com.syrenex

import com.syrenex.sync.PhoneSync

/** The ids of the devices currently paired with [sync]. */
internal suspend fun receiveFromComputerBefore(sync: PhoneSync): Set<String> = ids(sync.pairings)
