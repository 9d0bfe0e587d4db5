package com.syrenex.sync

/** A sync link to another computer, closed once the sync is done. */
interface ComputerLink : SyncLink, AutoCloseable {

    /** This device's own name as the link shows it to the other end (the helper's NAME); sessions send it as theirs. */
    val computerName: String
}
