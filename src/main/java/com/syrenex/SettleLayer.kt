/*
 * Graphics layer block that places a dropped row at the drag's current settle value.
 */
package com.syrenex

import androidx.compose.ui.graphics.GraphicsLayerScope

/** Offsets the dropped row by the current settle animation value. */
internal class SettleLayer(
    private val drag: RowDrag,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The value is read each time the layer block runs.
        graphicsLayer.translationY = drag.settle.value
    }
}
