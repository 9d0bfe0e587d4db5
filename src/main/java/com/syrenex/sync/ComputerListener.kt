package com.syrenex.sync

/** Takes incoming connections from other computers. */
interface ComputerListener {

    /** Hands each incoming connection to [onConnection]. */
    suspend fun listen(onConnection: suspend (ComputerLink) -> Unit)
}
