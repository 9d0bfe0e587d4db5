package com.syrenex

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

/** A browsable category on the Home screen; [count] reads its item count from the vault. */
internal data class HomeCategory(
    val key: String,
    val titleRes: StringResource,
    val countRes: StringResource,
    val count: (VaultData) -> Int,
    val icon: ImageVector,
    val tone: CategoryTone,
)
