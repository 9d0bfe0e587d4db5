package com.syrenex.sync

import java.io.IOException

/** Bluetooth cannot be used; [state] tells what state it is in. */
class BluetoothUnavailable(val state: String) : IOException("Bluetooth $state")
