/*
 * Feeds exports from several password managers through readImport and parseImport, then checks
 * which ImportOutcome comes back and where each field lands among logins, cards, IDs and notes. A
 * plain export yields Success, and the import helper commits it to a single shared vault through
 * importItems. Password-protected Bitwarden and Samsung Pass files instead yield a locked outcome,
 * which is wrapped in LockedImport, decrypted with a password and then parsed. The tests build the
 * encrypted fixtures themselves with the Crypto helpers and a JCA AES-CBC cipher. Because the
 * vault is shared, assertions find items by unique names instead of counting the whole vault.
 */
package com.syrenex

import com.syrenex.crypto.Crypto
import com.syrenex.sys.encodeBase64
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ImportTest {
    /**
     * Lives for the whole class, so items imported by earlier tests stay in the vault and later
     * lookups must use names no other test imports.
     */
    companion object {
        /** One vault for the whole class: creating one runs the slow master-password KDF. */
        private val repository by lazy {
            JsonFileVaultRepository(File(Files.createTempDirectory("import").toFile(), "vault.enc"), SessionKeys())
                .apply { createVault("pw") }
        }
    }

    /** Reads [bytes] as a picked file would be and commits a success to the vault, as the import row does. */
    private fun import(bytes: ByteArray): VaultData {
        val outcome = readImport(bytes.inputStream(), 1_000L)
        // assertIs smart-casts outcome, which makes outcome.data reachable on the next line.
        assertIs<ImportOutcome.Success>(outcome)
        repository.importItems(outcome.data.logins, outcome.data.cards, outcome.data.ids, outcome.data.notes)
        // Returns the whole shared vault, including items from other tests.
        return repository.vault.value!!
    }

    private fun import(text: String) = import(text.encodeToByteArray())

    /**
     * single throws if no login or more than one login has this name, so a name reused across
     * tests would break the lookup.
     */
    private fun VaultData.login(name: String) = logins.single { it.name == name }

    /**
     * AES in CBC mode with PKCS#5 padding, the cipher both locked fixtures are built with.
     */
    private fun aesCbc(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
            .doFinal(plain)

    @Test
    fun onePux() {
        // The expectations treat categoryUuid 001 as a login, 002 as a card, 106 as a passport ID
        // and 003 as a note, and count the 006 item as the one skipped.
        val data = """{"accounts":[{"vaults":[{"items":[
            {"categoryUuid":"001","overview":{"title":"Pux mail","url":"https://mail.example.org","tags":["work mail"]},
             "details":{"loginFields":[{"designation":"username","value":"ann"},{"designation":"password","value":"pw1"}],
              "notesPlain":"memo","sections":[{"fields":[{"title":"one-time","id":"otp","value":{"totp":"JBSWY3DPEHPK3PXP"}},
               {"title":"PIN","id":"pin","value":{"concealed":"1234"}}]}]}},
            {"categoryUuid":"002","overview":{"title":"Pux card"},"details":{"sections":[{"fields":[
              {"id":"ccnum","value":{"creditCardNumber":"4111111111111111"}},{"id":"expiry","value":{"monthYear":202703}},
              {"id":"cvv","value":{"concealed":"123"}},{"id":"cardholder","value":{"string":"Ann Lee"}}]}]}},
            {"categoryUuid":"106","overview":{"title":"Pux passport"},"details":{"sections":[{"fields":[
              {"id":"number","value":{"string":"X123"}},{"id":"birthdate","value":{"date":0}},{"id":"full_name","value":{"string":"Ann Lee"}}]}]}},
            {"categoryUuid":"003","overview":{"title":"Pux note"},"details":{"notesPlain":"secret text"}},
            {"categoryUuid":"006","overview":{"title":"a document"}}
        ]}]}]}"""
        // The JSON is zipped under the entry export.data, so readImport has to recognise and
        // unpack the archive itself.
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("export.data")); it.write(data.encodeToByteArray()) }
        }.toByteArray()
        // A first read without committing, only to get the skipped count.
        val skipped = (readImport(zip.inputStream(), 0L) as ImportOutcome.Success).data.skipped
        assertEquals(1, skipped)
        val vault = import(zip)
        val login = vault.login("Pux mail")
        // The tag "work mail" becomes the category "Work Mail", with each word capitalised, and a
        // category of that name is created in the vault.
        assertEquals(listOf("ann", "pw1", "https://mail.example.org", "memo", "JBSWY3DPEHPK3PXP", "Work Mail"),
            listOf(login.username, login.password, login.url, login.notes, login.totp, login.category))
        // The concealed PIN field becomes a sensitive custom field; its id is taken from the
        // result because it is generated during import.
        assertEquals(listOf(CustomField("PIN", "1234", true, login.customFields[0].id)), login.customFields)
        assertTrue(vault.categories.any { it.name == "Work Mail" })
        val card = vault.cards.single { it.bankLabel == "Pux card" }
        // monthYear 202703 becomes "03/27", and the number 4111111111111111 keeps "1111" as last4.
        assertEquals(listOf("1111", "03/27", "123", "Ann Lee"), listOf(card.last4, card.expiry, card.cvv, card.holder))
        val id = vault.ids.single { it.documentNumber == "X123" }
        // A birthdate of 0 comes out as "1970-01-01".
        assertEquals(listOf("PASSPORT", "Ann Lee", "1970-01-01"), listOf(id.type, id.name, id.dob))
        assertEquals("secret text", vault.notes.single { it.title == "Pux note" }.body)
    }

    /**
     * In this export, type 1 is a login, 3 a card, 4 an identity and 2 a note; no item is expected
     * from the type 5 entry. folderId f1 resolves to the folder name "Bank", which becomes the
     * login's category.
     */
    private val bitwardenPlain = """{"encrypted":false,"folders":[{"id":"f1","name":"Bank"}],"items":[
        {"type":1,"name":"Bw bank","folderId":"f1","notes":"n","fields":[{"name":"Q","value":"A","type":1}],
         "login":{"username":"bob","password":"pw2","uris":[{"uri":"https://bank.example"},{"uri":"https://alt.example"}]}},
        {"type":3,"name":"Bw card","card":{"cardholderName":"Bob","number":"5500000000000004","expMonth":"4","expYear":"2028","code":"999"}},
        {"type":4,"name":"Bw id","identity":{"firstName":"Bob","lastName":"Roe","passportNumber":"P77","country":"NZ"}},
        {"type":2,"name":"Bw note","notes":"hello"},
        {"type":5,"name":"ssh key"}]}"""

    @Test
    fun bitwardenJson() {
        val vault = import(bitwardenPlain)
        val login = vault.login("Bw bank")
        assertEquals(listOf("bob", "pw2", "https://bank.example", "Bank"), listOf(login.username, login.password, login.url, login.category))
        // Only the first URI becomes url; each further one is appended to the notes after a blank
        // line as "URL: …".
        assertEquals("n\n\nURL: https://alt.example", login.notes)
        // A custom field of type 1 is imported as sensitive.
        assertEquals(listOf("Q" to true), login.customFields.map { it.label to it.sensitive })
        val card = vault.cards.single { it.bankLabel == "Bw card" }
        // expMonth "4" and expYear "2028" become "04/28".
        assertEquals(listOf("0004", "04/28", "999", "Bob"), listOf(card.last4, card.expiry, card.cvv, card.holder))
        val id = vault.ids.single { it.documentNumber == "P77" }
        // passportNumber makes the ID a PASSPORT, and first and last name are joined with a space.
        assertEquals(listOf("PASSPORT", "Bob Roe", "NZ"), listOf(id.type, id.name, id.nationality))
        assertEquals("hello", vault.notes.single { it.title == "Bw note" }.body)
    }

    /** A password-protected export made the way the format is: PBKDF2 master key, HMAC-derived enc/mac keys, `2.iv|ct|mac`. */
    @Test
    fun lockedBitwarden() {
        // The salt string is fed to PBKDF2 as its UTF-8 bytes, exactly as written in the JSON
        // below.
        val salt = "c2FsdHNhbHQ="
        // 5 000 iterations and a 32-byte key, matching kdfIterations in the header.
        val master = Crypto.pbkdf2Sha256("file pw".toCharArray(), salt.encodeToByteArray(), 5_000, 32)
        // Each sub-key is an HMAC-SHA256 under the master key over a label followed by the byte 1.
        val encKey = Crypto.hmacSha256(master, "enc".encodeToByteArray(), byteArrayOf(1))
        val macKey = Crypto.hmacSha256(master, "mac".encodeToByteArray(), byteArrayOf(1))
        // Each encrypted string is "2." followed by the Base64 IV, ciphertext and MAC over IV then
        // ciphertext, joined by "|", with a fresh 16-byte IV every time.
        fun encString(plain: String): String {
            val iv = Crypto.randomBytes(16)
            val ct = aesCbc(encKey, iv, plain.encodeToByteArray())
            return "2." + listOf(iv, ct, Crypto.hmacSha256(macKey, iv, ct)).joinToString("|") { encodeBase64(it) }
        }
        // The validation field carries an encrypted known word, and data carries the whole
        // bitwardenPlain export, both under the same keys.
        val locked = """{"encrypted":true,"passwordProtected":true,"salt":"$salt","kdfType":0,"kdfIterations":5000,
            "encKeyValidation_DO_NOT_EDIT":"${encString("check")}","data":"${encString(bitwardenPlain)}"}"""
        val outcome = readImport(locked.byteInputStream(), 0L)
        assertIs<ImportOutcome.BitwardenPasswordLocked>(outcome)
        val file = LockedImport.Bitwarden(outcome.file)
        // A wrong password gives null rather than an exception.
        assertNull(file.decrypt("wrong pw"))
        val data = file.parse(file.decrypt("file pw")!!, 0L)!!
        assertEquals(listOf("Bw bank"), data.logins.map { it.name })
        assertEquals(listOf("Bw card"), data.cards.map { it.bankLabel })

        // kdfType 1 is answered with BitwardenArgon2 without touching the other fields, which hold
        // no real ciphertext here.
        val argon = """{"encrypted":true,"passwordProtected":true,"salt":"s","kdfType":1,"kdfIterations":3,"encKeyValidation_DO_NOT_EDIT":"x","data":"y"}"""
        assertEquals(ImportOutcome.BitwardenArgon2, parseImport(argon, 0L))
        // An encrypted export without passwordProtected is reported as BitwardenAccountLocked.
        assertEquals(ImportOutcome.BitwardenAccountLocked, parseImport("""{"encrypted":true,"items":[]}""", 0L))
    }

    @Test
    fun lastPassCsv() {
        val vault = import(
            "url,username,password,totp,extra,name,grouping,fav\n" +
                "https://shop.example,carl,pw3,,bought shoes,Lp shop,Shopping\\Clothes,0\n" +
                "http://sn,,,,\"NoteType:Credit Card\nLanguage:en-US\nName on Card:Carl\nType:Visa\nNumber:4000000000000002\n" +
                "Security Code:321\nStart Date:,\nExpiration Date:June,2029\nNotes:spare card\",Lp card,,0\n" +
                "http://sn,,,,just words,Lp note,,0\n",
        )
        val login = vault.login("Lp shop")
        // The backslash in the grouping "Shopping\Clothes" becomes "/" in the category.
        assertEquals(listOf("carl", "pw3", "bought shoes", "Shopping/Clothes"), listOf(login.username, login.password, login.notes, login.category))
        val card = vault.cards.single { it.bankLabel == "Lp card" }
        // "June,2029" becomes "06/29", the Notes line fills card.notes, and of the remaining lines
        // only Type is kept as a custom field.
        assertEquals(listOf("0002", "06/29", "321", "Carl", "spare card"), listOf(card.last4, card.expiry, card.cvv, card.holder, card.notes))
        assertEquals(listOf("Type" to "Visa"), card.customFields.map { it.label to it.value })
        assertEquals("just words", vault.notes.single { it.title == "Lp note" }.body)
    }

    /** A Samsung Pass export: Base64 of salt, IV and AES-CBC under a PBKDF2 key; Base64 cells in `;` tables. */
    @Test
    fun samsungPass() {
        // Every cell is Base64-encoded on its own; cells are split by ";", rows by newlines, and
        // each table starts after a "next_table" line.
        fun b64(s: String) = encodeBase64(s.encodeToByteArray())
        val plain = "1\nnext_table\n_id;origin_url;username_value;password_value;title;credential_memo\n" +
            listOf("1", "https://www.tube.example/", "dora", "pw4", "", "memo").joinToString(";") { b64(it) } + "\n" +
            "next_table\nname_on_card;card_number_encrypted;expiration_month;expiration_year;card_security_code\n" +
            listOf("Dora", "4111 1111 1111 1111", "3", "2027", "555").joinToString(";") { b64(it) } + "\n"
        // The file is Base64 of a 20-byte salt, a 16-byte IV and the ciphertext, under a
        // PBKDF2-SHA256 key of 70 000 iterations and 32 bytes.
        val salt = Crypto.randomBytes(20)
        val iv = Crypto.randomBytes(16)
        val key = Crypto.pbkdf2Sha256("spw".toCharArray(), salt, 70_000, 32)
        val file = encodeBase64(salt + iv + aesCbc(key, iv, plain.encodeToByteArray()))
        val outcome = readImport(file.byteInputStream(), 0L)
        assertIs<ImportOutcome.SamsungPassLocked>(outcome)
        val locked = LockedImport.Samsung(outcome.file)
        assertNull(locked.decrypt("nope"))
        val data = locked.parse(locked.decrypt("spw")!!, 0L)!!
        val login = data.logins.single()
        assertEquals(listOf("tube.example", "dora", "pw4", "memo"), listOf(login.name, login.username, login.password, login.notes))
        val card = data.cards.single()
        // Spaces are removed from the number, month "3" and year "2027" give "03/27", and the
        // label "Visa" appears although none was supplied.
        assertEquals(listOf("1111", "03/27", "555", "Dora", "Visa"), listOf(card.last4, card.expiry, card.cvv, card.holder, card.bankLabel))
    }

    @Test
    fun nordPassCsv() {
        // URL and custom-field lists are JSON inside quoted cells with doubled quotes, and the
        // type column decides between login and card.
        val vault = import(
            "name,url,additional_urls,username,password,note,cardholdername,cardnumber,cvc,expirydate,zipcode,folder,full_name,phone_number,email,address1,address2,city,country,state,type,custom_fields\n" +
                "Np mail,https://np.example,\"[\"\"https://np2.example\"\"]\",eve,pw5,,,,,,,Mail,,,,,,,,,password,\"[{\"\"label\"\":\"\"Recovery\"\",\"\"value\"\":\"\"r1\"\",\"\"type\"\":\"\"hidden\"\"}]\"\n" +
                "Np card,,,,,,Eve,4242424242424242,111,08/2030,,,,,,,,,,,credit_card,\n",
        )
        val login = vault.login("Np mail")
        assertEquals(listOf("eve", "pw5", "https://np.example", "URL: https://np2.example", "Mail"),
            listOf(login.username, login.password, login.url, login.notes, login.category))
        // A custom field of type "hidden" is imported as sensitive.
        assertEquals(listOf(Triple("Recovery", "r1", true)), login.customFields.map { Triple(it.label, it.value, it.sensitive) })
        val card = vault.cards.single { it.bankLabel == "Np card" }
        // "08/2030" is shortened to "08/30".
        assertEquals(listOf("4242", "08/30", "111", "Eve"), listOf(card.last4, card.expiry, card.cvv, card.holder))
    }

    @Test
    fun protonPassCsv() {
        // The email fills username when the username cell is empty; the card's details arrive as
        // JSON in its note cell.
        val vault = import(
            "type,name,url,email,username,password,note,totp,createTime,modifyTime,vault\n" +
                "login,Pp forum,https://forum.example,fay@example.org,,pw6,hi,JBSWY3DPEHPK3PXP,1,2,Personal\n" +
                "creditCard,Pp card,,,,,\"{\"\"cardholderName\"\":\"\"Fay\"\",\"\"number\"\":\"\"378282246310005\"\",\"\"expirationDate\"\":\"\"2031-02\"\"}\",,1,2,Personal\n",
        )
        val login = vault.login("Pp forum")
        assertEquals(listOf("fay@example.org", "pw6", "https://forum.example", "hi", "JBSWY3DPEHPK3PXP", null),
            listOf(login.username, login.password, login.url, login.notes, login.totp, login.category))
        val card = vault.cards.single { it.bankLabel == "Pp card" }
        // "2031-02" becomes "02/31", and the 15-digit number keeps "0005" as last4.
        assertEquals(listOf("0005", "02/31", "Fay"), listOf(card.last4, card.expiry, card.holder))
    }

    @Test
    fun roboFormCsv() {
        // RfFieldsV2 cells read as name, "$", empty parts, type, value; only the pwd-typed field
        // is expected back, as sensitive, and the leading "/" of the folder is dropped.
        val login = import(
            "Name,Url,MatchUrl,Login,Pwd,Note,Folder,RfFieldsV2\n" +
                "Rf bank,https://rf.example,https://rf.example,gus,pw7,,/Money,\"User ID$,,,txt,gus\",\"Answer$,,,pwd,blue\"\n",
        ).login("Rf bank")
        assertEquals(listOf("gus", "pw7", "https://rf.example", "Money"), listOf(login.username, login.password, login.url, login.category))
        assertEquals(listOf(Triple("Answer", "blue", true)), login.customFields.map { Triple(it.label, it.value, it.sensitive) })
    }

    /** A browser export: no name column, and Firefox's own account row is left out. */
    @Test
    fun browserCsv() {
        // Starts with a byte order mark and quoted headers, and has no name column, so the name
        // comes from the host with the port dropped.
        val csv = "\uFEFF\"url\",\"username\",\"password\",\"httpRealm\",\"guid\"\n" +
            "\"https://news.example:8443/login\",\"ida\",\"pw8\",,\"{1}\"\n" +
            "\"chrome://FirefoxAccounts\",\"ida@example.org\",\"x\",\"Firefox Accounts credentials\",\"{2}\"\n"
        val data = (readImport(csv.byteInputStream(), 0L) as ImportOutcome.Success).data
        // The Firefox accounts row is counted as skipped rather than imported.
        assertEquals(1, data.skipped)
        assertEquals(listOf("news.example" to "ida"), data.logins.map { it.name to it.username })
    }

    @Test
    fun unknownFileRefused() {
        // Neither free text nor JSON of an unknown shape is taken as an import.
        assertEquals(ImportOutcome.Unrecognized, readImport("just some words, nothing more\n".byteInputStream(), 0L))
        assertEquals(ImportOutcome.Unrecognized, readImport("""{"hello":1}""".byteInputStream(), 0L))
    }

    @Test
    fun csvExportListsLogins() {
        // A comma in the name, a quote in the password and a newline in the notes all need CSV
        // quoting.
        repository.upsertLogin(null, LoginItem("Csv, site", "hal", "p\"w", "https://csv.example", "two\nlines"))
        val csv = buildVaultCsv(repository.vault.value)
        assertEquals("name,url,username,password,notes,totp,folder", csv.lineSequence().first())
        // The quote is doubled inside a quoted cell, and the empty totp and folder leave two
        // trailing commas.
        assertTrue("\"Csv, site\",https://csv.example,hal,\"p\"\"w\",\"two\nlines\",," in csv)
        // The export reads back as the same logins.
        val back = (parseImport(csv, 0L) as ImportOutcome.Success).data.logins
        // This compares every login in the shared vault, so logins imported by other tests must
        // round-trip too.
        assertEquals(repository.vault.value!!.logins.map { listOf(it.name, it.username, it.password, it.url) },
            back.map { listOf(it.name, it.username, it.password, it.url) })
    }
}
