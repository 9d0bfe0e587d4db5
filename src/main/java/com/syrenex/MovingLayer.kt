/*
 * Graphics layer block for the row under the finger: it shifts the row by the drag offset and
 * raises it with a shadow.
 */
package com.syrenex

import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

/** Moves and lifts the row that is being dragged. */
internal class MovingLayer(
    private val drag: RowDrag,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = drag.offset
        // 8.dp is turned into pixels with the layer's own density.
        graphicsLayer.shadowElevation = with(graphicsLayer) { 8.dp.toPx() }
        // The shadow takes its outline from this shape.
        graphicsLayer.shape = RowShape
    }
}
