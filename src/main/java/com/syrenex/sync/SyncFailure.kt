/*
 * Lists the reasons a sync run can fail, reported through SyncResult.Failed.
 */
package com.syrenex.sync

/** Why a sync run failed. */
enum class SyncFailure {
    NOT_PAIRED,

    PAIRING_NOT_OPEN,

    CODES_DIFFER,

    PHONE_LOCKED,

    OTHER_VAULT,

    UPDATE_NEEDED,

    UNREADABLE,

    BUSY,

    BROKEN,

    FAILED,

    NO_VAULT,
}
