/*
 * Holds the app's fixed brand colour pairs as fully opaque ARGB values, one CategoryTone per
 * category.
 */
package com.syrenex

import androidx.compose.ui.graphics.Color

object AdytumBrand {
    val Espresso = CategoryTone(Color(0xFF5C4636), Color(0xFF3A2A1E))
    val Mocha = CategoryTone(Color(0xFF8C6A52), Color(0xFF593F30))
    val LoginsTone = CategoryTone(Color(0xFF9A7C5C), Color(0xFF7C6047))
    val CategoriesTone = CategoryTone(Color(0xFF553F2E), Color(0xFF38271B))
    // Notes and TOTP share the logins tone.
    val NotesTone = LoginsTone
    /**
     * Both notes and TOTP refer to the same instance as LoginsTone, so changing LoginsTone changes
     * all three.
     */
    val TotpTone = LoginsTone
}
