/*
 * Three stages; declaration order fixes each one's ordinal.
 */
package com.syrenex

/**
 * The stage the receive flow is at — exactly one of these at any moment.
 */
internal enum class ReceiveStage {
    CONNECT,

    UNLOCK,

    /** Waiting for the quick-unlock prompt. */
    QUICK,
}
