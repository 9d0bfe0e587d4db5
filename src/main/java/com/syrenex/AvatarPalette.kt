/*
 * Maps a text seed, an optional palette-key override or a known service to one of a fixed set of
 * avatar colors, and picks a readable ink color to draw on top. The family lists are flattened
 * into one ordered list, and a key-to-swatch map is built from it. Seeds are hashed into an index
 * into that flattened list. The key-choosing functions return only keys present in the map, so the
 * color functions can look them up with getValue. Property initializers run top to bottom, so
 * these lists must stay declared before anything built from them.
 */
package com.syrenex

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.syrenex.res.Res
import com.syrenex.res.color_family_blue
import com.syrenex.res.color_family_earth
import com.syrenex.res.color_family_green
import com.syrenex.res.color_family_neutral
import com.syrenex.res.color_family_pink
import org.jetbrains.compose.resources.StringResource

/**
 * Deterministic palette for avatars. Colors are picked by hashing a seed
 * (such as the entry's name), so the same seed always yields the same color.
 */
object AvatarPalette {

    /**
     * The key is what overrides and known-service lookups store and compare, so it must be unique
     * across every family.
     */
    class Swatch(val key: String, val color: Color)

    /**
     * The order of swatches within a family fixes their positions in the flattened list.
     */
    class Family(val nameRes: StringResource, val swatches: List<Swatch>)

    /**
     * The order of families and swatches sets each swatch's index (8+5+6+4+5 = 28 in total), so
     * inserting, removing or reordering one changes the color that existing seeds hash to.
     */
    val families: List<Family> = listOf(
        Family(
            Res.string.color_family_earth,
            listOf(
                Swatch("caramel", Color(0xFFD4A373)),
                Swatch("terracotta", Color(0xFFC98B6B)),
                Swatch("clay", Color(0xFFB57E6A)),
                Swatch("mocha", Color(0xFFA98467)),
                Swatch("caramel_dark", Color(0xFF9C6F4A)),
                Swatch("taupe", Color(0xFF8C7355)),
                Swatch("coffee", Color(0xFF7A5C3E)),
                Swatch("espresso", Color(0xFF5C4329)),
            )
        ),
        Family(
            Res.string.color_family_green,
            listOf(
                Swatch("olive", Color(0xFFA3A86B)),
                Swatch("sage", Color(0xFF8FA88B)),
                Swatch("eucalyptus", Color(0xFF7FA8A0)),
                Swatch("pine", Color(0xFF6E8B7A)),
                Swatch("forest", Color(0xFF566E54)),
            )
        ),
        Family(
            Res.string.color_family_blue,
            listOf(
                Swatch("dusty_blue", Color(0xFF7E9BB0)),
                Swatch("slate", Color(0xFF7C8AA0)),
                Swatch("navy_muted", Color(0xFF5A6B82)),
                Swatch("plum", Color(0xFF9088AE)),
                Swatch("lavender_grey", Color(0xFFA88B9A)),
                Swatch("plum_dark", Color(0xFF6B5B7B)),
            )
        ),
        Family(
            Res.string.color_family_pink,
            listOf(
                Swatch("dusty_rose", Color(0xFFC08497)),
                Swatch("mauve", Color(0xFFB0809E)),
                Swatch("brick", Color(0xFFB5645A)),
                Swatch("rust_dark", Color(0xFF8C4F49)),
            )
        ),
        Family(
            Res.string.color_family_neutral,
            listOf(
                Swatch("mustard", Color(0xFFC9A24B)),
                Swatch("gold_dark", Color(0xFFB8923A)),
                Swatch("warm_grey", Color(0xFF9A9384)),
                Swatch("charcoal_warm", Color(0xFF6B645A)),
                Swatch("dark_espresso", Color(0xFF403832)),
            )
        ),
    )

    /**
     * The hash indexes into this flattened list: earth fills 0–7, green 8–12, blue 13–18, pink
     * 19–22 and neutral 23–27.
     */
    val all: List<Swatch> = families.flatMap { it.swatches }

    /**
     * With associateBy, a duplicated key would keep only the last swatch, and the earlier one
     * could never be chosen by key.
     */
    private val byKey: Map<String, Swatch> = all.associateBy { it.key }

    // Text/logomark color on top of a palette swatch depends on how light the
    // swatch itself is: light swatches get dark ink, dark swatches get cream.
    private val Cream = Color(0xFFFFF7EE)
    /**
     * The onColor function returns DarkInk on swatches whose luminance is above its threshold and
     * Cream on the rest.
     */
    private val DarkInk = Color(0xFF3A2A1E)

    /** Stable hash — same [seed] always yields the same palette swatch. */
    private fun indexFor(seed: String): Int {
        // An empty or all-whitespace seed never enters the loop, so it yields index 0, the first
        // swatch.
        var h = 0
        // Trimming and lowercasing make seeds such as " Bank" and "bank" give the same color.
        val s = seed.trim().lowercase()
        // Masking each step keeps h non-negative, so the modulo below never gives a negative
        // index. For example, "ab" gives 97, then 97*31+98 = 3105.
        for (ch in s) h = (h * 31 + ch.code) and 0x7FFFFFFF
        // The empty check avoids division by zero. Continuing the example, 3105 % 28 = 25, which
        // is warm_grey.
        return if (all.isEmpty()) 0 else h % all.size
    }

    /** The palette key that will actually be used for [seed]+[override]. */
    fun keyFor(seed: String, override: String?): String =
        if (override != null && byKey.containsKey(override)) override else all[indexFor(seed)].key

    /**
     * Color for an avatar: respects [override] (a palette key) if valid,
     * otherwise picks one deterministically from [seed].
     */
    fun colorFor(seed: String, override: String?): Color = byKey.getValue(keyFor(seed, override)).color

    /**
     * Like [keyFor], but checks [KnownServices] first: when [name] or [url]
     * identifies a known service with a valid palette key, that key is used
     * instead of the seed-derived hash. An explicit per-entry [override]
     * still wins over either.
     */
    fun loginKey(name: String, url: String?, override: String?): String =
        if (override != null && byKey.containsKey(override)) override
        else KnownServices.colorKey(url, name)?.takeIf { byKey.containsKey(it) } ?: all[indexFor(name)].key

    /** The color used for a login avatar — see [loginKey]. */
    fun loginColor(name: String, url: String?, override: String?): Color =
        byKey.getValue(loginKey(name, url, override)).color

    /** Color for a palette [key], or null if not a known key. */
    fun colorForKey(key: String): Color? = byKey[key]?.color

    /** Color used for an identity document entry — either [override] or, failing that, the document type's own default palette key. */
    fun idColor(typeCode: String, override: String?): Color =
        override?.let { colorForKey(it) } ?: colorForKey(IdType.fromCode(typeCode).defaultColorKey) ?: all.first().color

    /** Whichever of cream/dark-ink reads better on top of [background]. */
    fun onColor(background: Color): Color = if (background.luminance() > 0.4f) DarkInk else Cream
}
