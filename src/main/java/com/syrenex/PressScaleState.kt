package com.syrenex

import androidx.compose.foundation.interaction.MutableInteractionSource

/**
 * Raw hover + press interaction source plus the current press/hover scale.
 */
class PressScaleState internal constructor(
    val interaction: MutableInteractionSource,
    val scale: Float,
    val hovered: Boolean = false,
)
