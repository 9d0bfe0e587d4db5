/*
 * Wraps each password-protected import format behind one interface, so a caller first decrypts
 * with the file's password and then parses the resulting text with an import timestamp, getting
 * ImportData or null.
 */
package com.syrenex

// An import file that is itself password protected, and the logic to decrypt and parse it.
sealed interface LockedImport {
    // Decrypt with the file's own password; null when the password is wrong (or the file corrupt).
    fun decrypt(password: String): String?

    // Parse the decrypted text of this format; null when it does not parse.
    fun parse(text: String, importedAt: Long): ImportData?

    class Samsung(val file: SamsungPassFile) : LockedImport {
        override fun decrypt(password: String): String? = SamsungPass.decrypt(file, password)
        override fun parse(text: String, importedAt: Long): ImportData? = SamsungPass.parse(text, importedAt)
    }

    class Bitwarden(val file: BitwardenLockedFile) : LockedImport {
        override fun decrypt(password: String): String? = BitwardenLocked.decrypt(file, password)
        /**
         * Reuses the general import parser and keeps only a success outcome; any other outcome
         * becomes null.
         */
        override fun parse(text: String, importedAt: Long): ImportData? =
            (parseImport(text, importedAt) as? ImportOutcome.Success)?.data
    }
}
