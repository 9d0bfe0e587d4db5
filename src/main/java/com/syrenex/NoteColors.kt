/*
 * Turns a note's color family key into a card color: new notes cycle through the key list by
 * count, and a key resolves through the avatar palette with fallbacks, lifted toward white in dark
 * mode.
 */
package com.syrenex

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// Fixed card tones for notes, keyed by color family.
object NoteColors {
    /**
     * Order decides the rotation: keyForNew takes floorMod of the count, so 9 existing notes give
     * index 1, rust_dark, and a negative count still lands in range.
     */
    val keys = listOf("navy_muted", "rust_dark", "plum_dark", "coffee", "forest", "dark_espresso", "charcoal_warm", "caramel_dark")

    // The fallback key for a note without a usable color.
    const val DEFAULT_KEY = "coffee"

    // Rotation for new notes: each new note takes the next family in the list.
    fun keyForNew(existingCount: Int): String = keys[Math.floorMod(existingCount, keys.size)]

    // The stored family base. An unknown key renders as the coffee family, or a fixed brown when
    // that is missing too.
    fun base(key: String): Color = AvatarPalette.colorForKey(key)
        ?: AvatarPalette.colorForKey(DEFAULT_KEY)
        ?: Color(0xFF7A5C3E)

    // The card color: the base in light mode; in dark mode the base lifted toward white.
    fun tone(key: String, dark: Boolean): Color = if (dark) lerp(base(key), Color.White, 0.28f) else base(key)
}
