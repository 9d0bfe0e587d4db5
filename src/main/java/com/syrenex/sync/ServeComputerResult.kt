package com.syrenex.sync

/** Serves a sync over the bluetooth link; the given pairing's id is answered with [granted],
 *  any other id with null. */
internal suspend fun serveComputerResult(bluetoothLink: BluetoothHelperLink, automatic: ComputerAutoSync, pairing: Pairing, granted: Boolean): SyncResult =
    SyncServer(
        link = bluetoothLink, vault = automatic.vault, pairings = automatic.pairings,
        deviceName = bluetoothLink.computerName, inbox = automatic.inbox,
        kind = automatic.kind,
        flip = { id -> if (id == pairing.id) granted else null },
    ).serve(null)
