package com.syrenex.crypto

/** The engine [Crypto] starts with. */
fun defaultCryptoEngine(): CryptoEngine = JvmCrypto
