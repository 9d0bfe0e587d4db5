package com.syrenex

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

/** One security guarantee: an icon with a title and a body. */
internal class SecurityGuarantee(
    val icon: ImageVector,
    val titleRes: StringResource,
    val bodyRes: StringResource,
)
