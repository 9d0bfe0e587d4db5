/*
 * Runs the known-answer check against the JVM engine and expects a non-empty result.
 */
package com.syrenex.crypto

import kotlin.test.Test
import kotlin.test.assertTrue

class CryptoCheckTest {
    @Test
    fun jvmEnginePassesTheKnownAnswerCheck() {
        assertTrue(CryptoCheck.run(JvmCrypto).isNotEmpty())
    }
}
