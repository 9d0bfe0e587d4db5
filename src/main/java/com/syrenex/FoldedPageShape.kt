/*
 * A Compose Shape outlining a page whose top-right corner is cut diagonally while the other three
 * corners are rounded.
 */
package com.syrenex

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

internal class FoldedPageShape(
    private val fold: Dp,
    private val corner: Dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val fold = with(density) { fold.toPx() }
        // The radius is capped at half the shorter side so opposite arcs never overlap; for
        // example, 40x30 px with a 20 px corner gives 15.
        val radius = with(density) { corner.toPx() }.coerceAtMost(minOf(size.width, size.height) / 2f)
        return Outline.Generic(Path().apply {
            moveTo(radius, 0f)
            lineTo(size.width - fold, 0f)
            // The top-right corner is cut straight, fold pixels along both edges, instead of
            // rounded.
            lineTo(size.width, fold)
            lineTo(size.width, size.height - radius)
            // Arcs sweep 90 degrees from 0, 90 and 180, tracing the bottom-right, bottom-left and
            // top-left corners in clockwise order.
            arcTo(Rect(size.width - radius * 2, size.height - radius * 2, size.width, size.height), 0f, 90f, false)
            lineTo(radius, size.height)
            arcTo(Rect(0f, size.height - radius * 2, radius * 2, size.height), 90f, 90f, false)
            lineTo(0f, radius)
            arcTo(Rect(0f, 0f, radius * 2, radius * 2), 180f, 90f, false)
            close()
        })
    }
}
