/*
 * Checks TotpKey parsing and code generation for an otpauth URI and for a bare base32 secret, and
 * checks that unparsable text returns null.
 */
package com.syrenex.totp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TotpKeyTest {
    @Test
    fun codeForAKnownKeyAndTime() {
        // RFC 6238's SHA-1 secret "12345678901234567890" in base32, at T = 59 s.
        val key = TotpKey.parse("otpauth://totp/Example:ann?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&digits=8")!!
        assertEquals("94287082", key.code(59_000))
        // A bare secret gives six digits. 287082 is the last six digits of the eight-digit code
        // 94287082 at the same time.
        assertEquals("287082", TotpKey.parse("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")!!.code(59_000))
        assertNull(TotpKey.parse("not a key!"))
    }
}
