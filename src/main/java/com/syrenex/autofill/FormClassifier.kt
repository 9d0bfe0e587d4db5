/*
 * FormClassifier assigns autofill fields to the username, current-password, new-password and
 * one-time-code roles, and reports each role as a list of field indexes. classify first drops
 * search and non-text fields. It then takes out one app-style code field and splits what remains
 * into password and non-password fields. Password roles come from autocomplete hints first, then
 * from their position and wording. The username is the nearest qualifying field before the first
 * password. The helpers read Android autofill hints, the HTML autocomplete tokens, InputType bits
 * and multilingual keyword lists matched against the lowercased labels.
 */
package com.syrenex.autofill

object FormClassifier {

    // InputType masks (android.text.InputType)
    private const val CLASS_MASK = 0x0000000F
    private const val CLASS_TEXT = 0x00000001
    private const val CLASS_NUMBER = 0x00000002
    private const val VARIATION_MASK = 0x00000FF0
    private const val TEXT_EMAIL = 0x00000020
    private const val TEXT_PASSWORD = 0x00000080
    private const val TEXT_VISIBLE_PASSWORD = 0x00000090
    private const val TEXT_FILTER = 0x000000B0
    private const val TEXT_WEB_EMAIL = 0x000000D0
    private const val TEXT_WEB_PASSWORD = 0x000000E0
    /**
     * Variation values are read per class, so this value is compared only when the class is
     * CLASS_NUMBER.
     */
    private const val NUMBER_PASSWORD = 0x00000010

    fun classify(fields: List<FieldInfo>): ParsedForm {
        // Non-text and search fields take no role at all, so a search box is never a username or
        // password.
        val textFields = fields.filter { it.takesText && !isSearch(it) }

        // Only the first app-style code field is reported. An SMS or email code field is skipped
        // here and is also removed from candidates below, so it gets no role.
        val codeField = textFields.firstOrNull { isOneTimeCode(it) && !isSmsOrEmailCode(it) }
        val verificationCode = listOfNotNull(codeField?.index)
        // This is false when there is no code field, or when the field was recognised only by its
        // wording.
        val verificationDeclared = codeField?.let { declaresCode(it) } == true
        // Every one-time-code field is removed here, including the SMS ones skipped above, so none
        // can become a username or password.
        val candidates = textFields.filter { !isOneTimeCode(it) }

        val passwords = candidates.filter { isPassword(it) }
        if (passwords.isEmpty()) {
            // no password control announced: the page is treated as identity-only
            val declaredUser = candidates.firstOrNull { declaresUsername(it) }
            // A field with a username hint wins over a plain email input; if neither exists, every
            // role list is empty.
            val username = declaredUser ?: candidates.firstOrNull { isEmailField(it) }
            return if (username == null) {
                ParsedForm(
                    emptyList(), emptyList(), emptyList(),
                    codes = verificationCode,
                    codesDeclared = verificationDeclared
                )
            } else {
                ParsedForm(
                    usernames = listOf(username.index),
                    passwords = emptyList(),
                    newPasswords = emptyList(),
                    usernameOnly = true,
                    usernameDeclared = declaredUser != null,
                    codes = verificationCode,
                    codesDeclared = verificationDeclared
                )
            }
        }

        val declaredNew = passwords.filter { declaresNewPassword(it) }
        val declaredCurrent = passwords.filter { declaresCurrentPassword(it) }
        // A field whose hints declare both new and current lands in both lists and is not
        // undecided.
        val undecided = passwords - declaredNew.toSet() - declaredCurrent.toSet()
        val newPasswords = declaredNew.toMutableList()
        val currentPasswords = declaredCurrent.toMutableList()

        if (undecided.isNotEmpty()) {
            when {
                // With no hints at all, the count decides: unlabelled fields at 4, 6 and 8 give
                // current [4] and new [6, 8]. Two fields are both new, and one field is current
                // unless its wording sounds new.
                declaredNew.isEmpty() && declaredCurrent.isEmpty() -> {
                    when {
                        // a lone field is new only when its wording says so
                        passwords.size == 1 ->
                            if (soundsNew(undecided[0])) newPasswords.add(undecided[0]) else currentPasswords.add(undecided[0])
                        // two unlabelled fields are taken as new/confirm
                        passwords.size == 2 -> newPasswords.addAll(undecided)
                        // otherwise the first field is taken as the current password
                        else -> {
                            currentPasswords.add(undecided.first())
                            newPasswords.addAll(undecided.drop(1))
                        }
                    }
                }
                else -> {
                    // an undecided field after any declared one, or worded as new, is a new password
                    undecided.forEach { field ->
                        val afterDeclared = (declaredNew + declaredCurrent).any { it.index < field.index }
                        if (afterDeclared || soundsNew(field)) newPasswords.add(field) else currentPasswords.add(field)
                    }
                }
            }
        }

        // passwords is never empty here because of the early return, so minOf cannot throw.
        val firstPassword = passwords.minOf { it.index }
        // Only fields before the first password can be the username, and one-time-code fields are
        // already excluded.
        val beforePassword = candidates.filter { it.index < firstPassword && !isPassword(it) }
        // Tiers are tried in order, each taking the field closest to the password: with an email
        // input at 0, plain text at 2 and a password at 3, index 0 wins.
        val username = beforePassword.lastOrNull { declaresUsername(it) || isEmailField(it) }
            ?: beforePassword.lastOrNull { soundsLikeUsername(it) }
            ?: beforePassword.lastOrNull { isPlainText(it) }

        return ParsedForm(
            usernames = listOfNotNull(username?.index),
            passwords = currentPasswords.map { it.index }.sorted(),
            newPasswords = newPasswords.map { it.index }.sorted(),
            codes = verificationCode,
            codesDeclared = verificationDeclared
        )
    }

    /**
     * Missing labels are dropped and the rest are joined with spaces, so keyword lists match
     * substrings anywhere in any label.
     */
    private fun words(field: FieldInfo): String = listOfNotNull(
        field.idEntry,
        field.hint,
        field.htmlAttributes["name"],
        field.htmlAttributes["id"],
        field.htmlAttributes["placeholder"],
        field.htmlAttributes["aria-label"],
        field.htmlAttributes["label"]
    ).joinToString(" ").lowercase()

    /**
     * The autocomplete attribute is split on single spaces, so each of its tokens is compared on
     * its own alongside the Android hints.
     */
    private fun hints(field: FieldInfo): List<String> =
        field.autofillHints.map { it.lowercase() } + (field.htmlAttributes["autocomplete"]?.lowercase()?.split(' ') ?: emptyList())

    private fun inputClass(field: FieldInfo) = field.inputType and CLASS_MASK

    private fun variation(field: FieldInfo) = field.inputType and VARIATION_MASK

    /**
     * The type attribute counts only for input tags or when no tag is known; for other tags this
     * returns null.
     */
    private fun htmlType(field: FieldInfo) =
        if (field.htmlTag == null || field.htmlTag.equals("input", ignoreCase = true))
            field.htmlAttributes["type"]?.lowercase() else null

    /**
     * Checks run from most explicit to least: hints, HTML type, then InputType class and
     * variation.
     */
    fun isPassword(field: FieldInfo): Boolean {
        if (hints(field).any { it == "password" || it == "newpassword" || it == "current-password" || it == "new-password" }) return true
        if (htmlType(field) == "password") return true
        val cls = inputClass(field)
        val v = variation(field)
        if (cls == CLASS_TEXT && (v == TEXT_PASSWORD || v == TEXT_WEB_PASSWORD)) return true
        if (cls == CLASS_NUMBER && v == NUMBER_PASSWORD) return true
        // visible-password variation counts only together with a password word
        if (cls == CLASS_TEXT && v == TEXT_VISIBLE_PASSWORD) return PASSWORD_WORDS.any { words(field).contains(it) }
        return false
    }

    private fun declaresUsername(field: FieldInfo): Boolean =
        hints(field).any { it == "username" || it == "emailaddress" || it == "email" || it == "newusername" || it == "new-username" }

    /**
     * The HTML type decides first; otherwise a text-class email variation counts.
     */
    private fun isEmailField(field: FieldInfo): Boolean {
        if (htmlType(field) == "email") return true
        val v = variation(field)
        return inputClass(field) == CLASS_TEXT && (v == TEXT_EMAIL || v == TEXT_WEB_EMAIL)
    }

    /**
     * A label such as "user password" is rejected because it also contains a password word.
     */
    private fun soundsLikeUsername(field: FieldInfo): Boolean {
        val w = words(field)
        return USERNAME_WORDS.any { w.contains(it) } && PASSWORD_WORDS.none { w.contains(it) }
    }

    /**
     * An explicit HTML type decides alone; without one, an unset inputType of 0 also counts as
     * plain text.
     */
    private fun isPlainText(field: FieldInfo): Boolean {
        val type = htmlType(field)
        if (type != null) return type == "text" || type == "email" || type == "tel"
        return field.inputType == 0 || inputClass(field) == CLASS_TEXT
    }

    private fun declaresNewPassword(field: FieldInfo): Boolean =
        hints(field).any { it == "newpassword" || it == "new-password" }

    private fun declaresCurrentPassword(field: FieldInfo): Boolean =
        hints(field).any { it == "current-password" }

    /**
     * This is a substring test, so "confirm_password" matches through "confirm".
     */
    private fun soundsNew(field: FieldInfo): Boolean {
        val w = words(field)
        return NEW_WORDS.any { w.contains(it) }
    }

    /**
     * Keywords must start one of the label parts split on space, underscore, hyphen or dot, so
     * "search_box" matches through the part "search".
     */
    private fun isSearch(field: FieldInfo): Boolean {
        if (htmlType(field) == "search") return true
        if (inputClass(field) == CLASS_TEXT && variation(field) == TEXT_FILTER) return true
        if (hints(field).any { it == "search" }) return true
        val w = words(field)
        return SEARCH_WORDS.any { w.split(' ', '_', '-', '.').any { part -> part.startsWith(it) } }
    }

    /** True for any field that takes a one-time verification / 2FA / MFA code (SMS or app). */
    private fun isOneTimeCode(field: FieldInfo): Boolean {
        // Any hint containing "otp" is enough, whatever its prefix.
        if (hints(field).any { it == "one-time-code" || it.startsWith("smsotp") || it.contains("otp") }) return true
        val w = words(field)
        if (OTP_WORDS.any { w.contains(it) }) return true
        // Broader phrases such as "mfa" apply only to non-password fields, so a password field
        // needs a hint or an OTP_WORDS match to count as a code.
        if (!isPassword(field) && OTP_PHRASES.any { w.contains(it) }) return true
        return false
    }

    /**
     * The substring "sms" anywhere in the labels also marks a field as an SMS code.
     */
    private fun isSmsOrEmailCode(field: FieldInfo): Boolean =
        hints(field).any { it.startsWith("smsotp") || it.startsWith("emailotp") } || words(field).contains("sms")

    /**
     * Only hints count here, never label words.
     */
    private fun declaresCode(field: FieldInfo): Boolean =
        hints(field).any { it == "one-time-code" || it == "2faappotpcode" || it.contains("otp") }

    // Keyword vocabularies per field role, all lowercase. They are matched as substrings of the
    // lowercased field words; search words are matched as prefixes of the word parts.
    private val USERNAME_WORDS = listOf(
        // English
        "user", "login", "e-mail", "email", "mail", "account", "ident", "uid", "nickname", "nick",
        // Greek
        "χρήστ", "ηλεκτρονικ",
        // German
        "benutzer", "nutzer", "anmelde", "kennung",
        // French
        "utilisateur", "identifiant", "courriel",
        // Spanish / Portuguese / Italian / Dutch / Polish
        "usuario", "usuário", "correo", "utente", "utilizador", "gebruiker", "użytkownik",
        // Czech / Slovak, Hungarian, Romanian
        "uživatel", "používateľ", "felhasználó", "utilizator",
        // Russian / Ukrainian / Bulgarian, Serbian / Croatian
        "пользовател", "логин", "почт", "користувач", "логін", "пошт", "потребител", "korisni",
        // Slovenian, Turkish
        "uporabni", "kullanıcı", "e-posta",
        // Finnish, Swedish / Norwegian, Danish
        "käyttäjä", "sähköposti", "användar", "e-post", "bruger", "bruker",
        // Baltic, Lithuanian, Albanian
        "kasutaja", "lietotāj", "naudotoj", "vartotoj", "përdorues"
    )
    /**
     * Used to confirm visible-password fields and to stop password-labelled fields from sounding
     * like usernames.
     */
    private val PASSWORD_WORDS = listOf(
        "password", "passwd", "passwort", "kennwort", "pwd",
        "κωδικ", "συνθηματικ",
        "mot de passe", "motdepasse", "mdp",
        "contraseña", "senha", "palavra-passe", "wachtwoord", "hasło", "haslo",
        "heslo", "jelszó", "parolă", "parola",
        "пароль", "парола", "lozinka", "geslo",
        "şifre", "sifre", "salasana", "lösenord",
        "adgangskode", "passord", "parool", "salasõna",
        "parole", "slaptažodis", "fjalëkalim"
    )
    /**
     * These are matched as prefixes of label parts rather than as substrings, so a short entry
     * like "ara" needs a part that starts with it.
     */
    private val SEARCH_WORDS = listOf("search", "αναζήτ", "suche", "recherche", "buscar", "cerca", "pesquis", "zoek", "szukaj", "поиск", "пошук", "ara")
    /**
     * Used only by soundsNew to choose between new and current for undecided password fields.
     */
    private val NEW_WORDS = listOf("new", "confirm", "repeat", "retype", "again", "verify", "register", "signup", "sign-up", "sign_up", "create")
    /**
     * These mark a code field even when it is a password field, unlike OTP_PHRASES.
     */
    private val OTP_WORDS = listOf("otp", "one-time", "onetime", "2fa", "totp", "verification code", "sms code")
    private val OTP_PHRASES = listOf(
        "mfa", "two-factor", "twofactor", "2-step", "2step",
        "authenticator", "authentication code", "auth code", "auth_code",
        "authcode", "verification_code", "verificationcode", "approvals_code",
        // Greek
        "κωδικός επαλήθευσης", "κωδικό επαλήθευσης", "κωδικός μίας χρήσης", "κωδικός μιας χρήσης",
        // German
        "bestätigungscode", "verifizierungscode", "einmalcode", "authentifizierungscode",
        // French
        "code de vérification", "code à usage unique", "code d'authentification",
        // Spanish / Portuguese
        "código de verificación", "código de un solo uso", "código de autenticación",
        "código de verificação", "código de autenticação",
        // Italian
        "codice di verifica", "codice monouso", "codice di autenticazione",
        // Dutch / Polish
        "verificatiecode", "eenmalige code", "kod weryfikacyjny", "kod jednorazowy",
        // Russian / Ukrainian / Bulgarian
        "код подтверждения", "код підтвердження", "код за потвърждение",
        "одноразов", "еднократен код",
        // Czech / Slovak, Hungarian, Romanian
        "ověřovací kód", "jednorázový kód", "overovací kód", "jednorazový kód",
        "ellenőrző kód", "egyszer használatos", "cod de verificare",
        // Croatian / Slovenian, Turkish, Finnish, Swedish
        "verifikacijski kod", "kod za verifikaciju", "koda za preverjanje", "jednokratni kod",
        "enkratna koda", "doğrulama kodu", "tek kullanımlık",
        "vahvistuskoodi", "kertakäyttö", "verifieringskod", "engångskod",
        // Danish / Norwegian, Estonian, Latvian, Lithuanian, Albanian
        "bekræftelseskode", "bekreftelseskode", "engangskode",
        "kinnituskood", "ühekordne", "verifikācijas kods", "vienreizēj",
        "patvirtinimo kodas", "vienkartin", "kodi i verifikimit"
    )
}
