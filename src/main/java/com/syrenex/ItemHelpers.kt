/*
 * Shared helpers for vault items: default categories, id minting, favorites ordering, edit
 * stamping and theme-aware category tones. stampModified compares an edit with its original to
 * decide whether saving counts as a change, while resolve reads the current Material color scheme,
 * so it can only run inside composition.
 */
package com.syrenex

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import com.syrenex.res.Res
import com.syrenex.res.category_entertainment
import com.syrenex.res.category_finance
import com.syrenex.res.category_shopping
import com.syrenex.res.category_social
import com.syrenex.res.category_work
import com.syrenex.sys.randomUuid

// Default categories, each paired with a color family and an icon key.
val DEFAULT_CATEGORIES: List<DefaultCategorySpec> = listOf(
    DefaultCategorySpec(Res.string.category_social, "taupe", "people"),
    DefaultCategorySpec(Res.string.category_finance, "espresso", "finance"),
    DefaultCategorySpec(Res.string.category_shopping, "mocha", "shopping"),
    DefaultCategorySpec(Res.string.category_entertainment, "clay", "entertainment"),
    DefaultCategorySpec(Res.string.category_work, "caramel", "work"),
)

// Mint a fresh entity id.
fun newId(): String = randomUuid()

// Favorites float to the top of a list, original order kept within each group.
fun List<LoginItem>.favoritesFirst(): List<LoginItem> = filter { it.favorite } + filterNot { it.favorite }

// Stamps an edit with a fresh modifiedAt. An edit that differs from the original only in
// lastModified, strength, modifiedAt or categoryId keeps the original as it is.
fun stampModified(original: LoginItem?, edited: LoginItem, now: Long): LoginItem {
    if (original != null) {
        // Overwrite the four ignored fields with the original's values, then compare whole
        // objects, so any other difference, such as a changed title or password, counts as an
        // edit.
        val contentUnchanged = edited.copy(
            lastModified = original.lastModified,
            strength = original.strength,
            modifiedAt = original.modifiedAt,
            categoryId = original.categoryId,
        ) == original
        // Returning the original itself keeps its old modifiedAt and also drops any change the
        // edit made to the ignored fields, such as a new categoryId.
        if (contentUnchanged) return original
    }
    // Reached for a new item (original null) or a real content change; with now = 1000 the result
    // has modifiedAt 1000, whatever the edit carried before.
    return edited.copy(modifiedAt = now)
}

// The tone for the active theme: the dark variant on a dark surface, the light variant otherwise.
@Composable
fun CategoryTone.resolve(): Color =
    if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) dark else light
