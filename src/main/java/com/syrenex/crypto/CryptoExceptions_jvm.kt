package com.syrenex.crypto

/** The engine [Crypto] starts with. */
actual fun defaultCryptoEngine(): CryptoEngine = JvmCrypto
