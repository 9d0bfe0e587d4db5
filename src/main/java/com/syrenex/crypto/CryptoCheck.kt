/*
 * Runs fixed-input known-answer checks against a CryptoEngine, calling it directly and so
 * bypassing Crypto's argument checks. Each result is turned into lowercase hex and compared with a
 * stored string; a mismatch throws IllegalStateException naming the check, and the first failure
 * ends the run. Forgery and bad-point cases go through refused, which passes only on a
 * GeneralSecurityException. Along the way the engine makes two fresh P-256 keys and draws 64
 * random bytes.
 */
package com.syrenex.crypto

import java.security.GeneralSecurityException

/**
 * Known-answer checks for a [CryptoEngine]: every primitive is asked a
 * question with a fixed answer, and every forgery or bad point must be
 * refused. Any wrong answer throws.
 */
object CryptoCheck {

    /**
     * Ask [engine] every question. Returns a list of what was checked, or
     * throws with what it got wrong.
     */
    fun run(engine: CryptoEngine): String {
        expect("SHA-256", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            engine.sha256(ascii("abc")))

        // One key and one message serve all three HMAC checks, so only the hash differs between
        // them.
        val jefe = ascii("Jefe"); val want = ascii("what do ya want for nothing?")
        expect("HMAC-SHA1", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
            engine.hmac(HmacAlgorithm.SHA1, jefe, want))
        expect("HMAC-SHA256", "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
            engine.hmac(HmacAlgorithm.SHA256, jefe, want))
        expect("HMAC-SHA512",
            "164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737",
            engine.hmac(HmacAlgorithm.SHA512, jefe, want))

        // Asking for 64 bytes, twice the SHA-256 output size, makes the engine produce and join
        // more than one output block.
        expect("PBKDF2", "55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc49ca9cccf179b645991664b39d77ef317c71b845b1e30bd509112041d3a19783",
            engine.pbkdf2Sha256("passwd".toCharArray(), ascii("salt"), 1, 64))
        // Greek letters and a character outside the Basic Multilingual Plane, held as a surrogate
        // pair in the CharArray, test how the engine turns chars into password bytes.
        expect("PBKDF2, Greek password", "5a40b0be588b0ec250871bafd28628761328f6ae11de48afeec5e48bf5e81cdd",
            engine.pbkdf2Sha256("κωδικός 🔑".toCharArray(), ascii("αλάτι"), 1000, 32))
        // A password holding a lone surrogate must give this exact answer too.
        expect("PBKDF2, lone surrogate", "7b7b255443482dd7933565aabf9768a0d40003d930c01f7153b9a76d73ceada5",
            engine.pbkdf2Sha256(charArrayOf('a', '\uD800', 'b'), ascii("salt"), 2, 32))
        // Crypto.pbkdf2Sha256 passes an empty password on, so the engine must handle one.
        expect("PBKDF2, empty password", "62384466264daadc4144018c6bd864648272b34da8980d31521ffcce92ae003b",
            engine.pbkdf2Sha256(CharArray(0), ascii("salt"), 2, 32))

        // AES-256-GCM with additional data and a multi-block plaintext.
        val gcmKey = hex("feffe9928665731c6d6a8f9467308308feffe9928665731c6d6a8f9467308308")
        val gcmNonce = hex("cafebabefacedbaddecaf888")
        val gcmAad = hex("feedfacedeadbeeffeedfacedeadbeefabaddad2")
        val gcmPlain = hex("d9313225f88406e5a55909c5aff5269a" +
            "86a7a9531534f7da2e4c303d8a318a72" +
            "1c3c0c95956809532fcf0e2449a6b525" +
            "b16aedf5aa0de657ba637b39")
        // The result is expected to be the 60-byte ciphertext followed by the 16-byte tag, 76
        // bytes in all.
        val gcmSealed = engine.aesGcmSeal(gcmKey, gcmNonce, gcmAad, gcmPlain)
        expect("AES-GCM",
            "522dc1f099567d07f47f37a32a84427d643a8cdcbfe5c0c97598a2bd2555d1aa" +
            "8cb08e48590dbb3da7b08b1056828838c5f61e6393ba7a0abcc9f66276fc6ece" +
            "0f4e1768cddf8853bb2d551b", gcmSealed)
        expect("AES-GCM open", hexOf(gcmPlain), engine.aesGcmOpen(gcmKey, gcmNonce, gcmAad, gcmSealed))
        // Forgery rejection: a flipped ciphertext bit and wrong additional
        // data must both fail the tag.
        refused("AES-GCM, changed ciphertext") {
            // The copy leaves gcmSealed untouched for the next check; only the low bit of the
            // first ciphertext byte is flipped.
            engine.aesGcmOpen(gcmKey, gcmNonce, gcmAad, gcmSealed.copyOf().also { it[0] = (it[0].toInt() xor 1).toByte() })
        }
        refused("AES-GCM, other data") { engine.aesGcmOpen(gcmKey, gcmNonce, ascii("other"), gcmSealed) }

        // AES-CBC: one block without padding removed, then a padded message
        // whose raw plaintext still carries its pad bytes.
        val cbcKey = hex("603deb1015ca71be2b73aef0857d77811f352c073b6108d72d9810a30914dff4")
        val cbcIv = hex("000102030405060708090a0b0c0d0e0f")
        // Exactly one block and no unpadding, so all 16 decrypted bytes must come back.
        expect("AES-CBC", "6bc1bee22e409f96e93d7e117393172a",
            engine.aesCbcDecrypt(cbcKey, cbcIv, hex("f58c4c04d6e5f1ba779eabfb5f7bfbd6")))
        val cbcPlain = ascii("Adytum Vault, ελληνικά")
        // The 30 UTF-8 bytes of cbcPlain plus two pad bytes of value 2 fill two blocks, and the
        // raw decrypt must return the pad still in place.
        val cbcPadded = cbcPlain + byteArrayOf(2, 2)
        expect("AES-CBC, padded", hexOf(cbcPadded),
            engine.aesCbcDecrypt(cbcKey, cbcIv, hex("490a5a61d3435c4780dc7d51589dafa47d30a73bc595653132091d3444977774")))

        // ECDH P-256: both sides must agree, and bad points must be refused
        // with a GeneralSecurityException.
        val a = engine.p256NewKey(); val b = engine.p256NewKey()
        // This is the same 65-byte, 0x04-prefixed form that Crypto.checkP256Point requires.
        if (!(a.publicPoint.size == Crypto.P256_POINT_BYTES && a.publicPoint[0].toInt() == 4)) throw IllegalStateException("P-256: not an uncompressed point")
        engine.p256CheckPoint(b.publicPoint)
        val ab = a.agree(b.publicPoint)
        // Both directions of the agreement must give the same 32 bytes.
        if (!(ab.size == 32 && ab.contentEquals(b.agree(a.publicPoint)))) throw IllegalStateException("P-256: the two sides differ")
        // The point x = 1, y = 1 has the right length and prefix, so only the curve test can
        // refuse it.
        val off = byteArrayOf(0x04) + ByteArray(31) + byteArrayOf(1) + ByteArray(31) + byteArrayOf(1)
        refused("P-256, a point off the curve") { engine.p256CheckPoint(off) }
        // agree must refuse the point on its own, without relying on p256CheckPoint being called
        // first.
        refused("P-256, agreement with a point off the curve") { a.agree(off) }
        // Coordinates of all 0xff bytes lie past the field prime.
        val pastField = byteArrayOf(0x04) + ByteArray(64) { 0xff.toByte() }
        refused("P-256, a point past the field") { engine.p256CheckPoint(pastField) }

        val r1 = ByteArray(32).also { engine.random(it) }
        val r2 = ByteArray(32).also { engine.random(it) }
        // This fails when the two draws are equal or when the first draw is all zero bytes.
        if (!(!r1.contentEquals(r2) && r1.any { it != 0.toByte() }))
            throw IllegalStateException("random: the same bytes twice")

        return "SHA-256, HMAC (SHA-1, SHA-256, SHA-512), PBKDF2, AES-GCM, AES-CBC, P-256, random"
    }

    private fun expect(what: String, want: String, got: ByteArray) {
        if (hexOf(got) != want) throw IllegalStateException("$what: wrong answer")
    }

    private fun refused(what: String, block: () -> Unit) {
        // Only a GeneralSecurityException, such as AEADBadTagException, counts as refused; a
        // normal return fails the check, and any other exception escapes run uncaught.
        val refused = try { block(); false } catch (_: GeneralSecurityException) { true }
        if (!refused) throw IllegalStateException("$what: not refused")
    }

    private fun ascii(s: String) = s.encodeToByteArray()
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    /**
     * Masking and padStart give two lowercase digits per byte, the form of every expected string.
     */
    private fun hexOf(bytes: ByteArray) = bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
}
