/*
 * Lists the four outcomes a backup restore reports, with SUCCESS the only non-failure case.
 */
package com.syrenex

/**
 * The outcome of restoring a backup.
 */
enum class RestoreResult {
    SUCCESS,

    /** The password entered is not the one the file was made under. */
    WRONG_PASSWORD,

    /** The file is not a backup that can be read. */
    INVALID_FILE,

    /** Any other failure. */
    FAILED,
}
