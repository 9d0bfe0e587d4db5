package com.syrenex.sync

/** Looks for a computer to connect to. */
interface DeviceSearch {

    /** Connects to a computer, giving up after [timeoutMillis]; null if none was reached. */
    suspend fun connect(timeoutMillis: Long): ComputerLink?
}
