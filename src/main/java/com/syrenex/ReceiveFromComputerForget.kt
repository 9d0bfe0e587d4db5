package com.syrenex

import com.syrenex.sync.PhoneSync

/** Forgets the pairings of [sync] added since [before] was taken. */
internal suspend fun receiveFromComputerForget(sync: PhoneSync, before: Set<String>) =
    forgetAddedSince(sync.pairings, before)
