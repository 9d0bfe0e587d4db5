/*
 * Describes every way opening an import file can end, so callers branch exhaustively; the locked
 * cases that carry a file keep it internal, so only this module can finish the open.
 */
package com.syrenex

/** The result of opening an import file. A Bitwarden file that is encrypted is not a plain
 *  failure — it is held here so the UI can prompt for a password (or an account unlock) and
 *  finish the open.
 *
 *  [SamsungPassLocked] is like [BitwardenPasswordLocked]: it holds an encrypted Samsung Pass
 *  export until the password is known. */
sealed interface ImportOutcome {
    class Success(val data: ImportData) : ImportOutcome
    data object Unrecognized : ImportOutcome
    class BitwardenPasswordLocked internal constructor(internal val file: BitwardenLockedFile) : ImportOutcome
    /**
     * Carries no file, unlike the password-locked case.
     */
    data object BitwardenAccountLocked : ImportOutcome
    /** The file is protected with Argon2 key derivation. */
    data object BitwardenArgon2 : ImportOutcome
    class SamsungPassLocked internal constructor(internal val file: SamsungPassFile) : ImportOutcome
}
