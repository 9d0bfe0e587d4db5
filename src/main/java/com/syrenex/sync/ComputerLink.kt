package com.syrenex.sync

/** A sync link to another computer, closed once the sync is done. */
interface ComputerLink : SyncLink, AutoCloseable {

    /** The name of the computer at the other end. */
    val computerName: String
}
