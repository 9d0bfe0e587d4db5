package com.syrenex

/** Outcome of a master-password change: WRONG_CURRENT when the current password is
 *  incorrect, FAILED for any other failure. */
enum class ChangeMasterResult { SUCCESS, WRONG_CURRENT, FAILED }
