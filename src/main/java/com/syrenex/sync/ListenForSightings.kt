package com.syrenex.sync

/** Hands each sighting of the watcher to the coordinator. */
internal suspend fun listenForSightings(watcher: BluetoothWatcher, automatic: ComputerAutoSync): Unit =
    watcher.sightings.collect { sighting -> automatic.onSighting(sighting) }
