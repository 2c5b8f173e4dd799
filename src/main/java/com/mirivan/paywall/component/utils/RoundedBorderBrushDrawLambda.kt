/*
 * Draws a border with a Brush on chosen sides of a box, for use as a drawBehind callback. Each
 * invocation reads the current size, derives a corner radius and draws a straight segment for each
 * listed edge. Rounded corners are added as arcs, and vertical edges are shortened to leave room
 * for the corners when the adjacent horizontal edge is present.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.mirivan.api.model.component.custom.Edge

class RoundedBorderBrushDrawLambda(private val cornerRadius: Dp?,
                                   private val density: Density,
                                   private val sides: List<Edge>,
                                   private val brush: Brush,
                                   private val strokeWidth: Float) : (DrawScope) -> Unit {
    override fun invoke(p1: DrawScope) {

        val containerWidth = p1.size.width
        val containerHeight = p1.size.height

        // The radius is the Dp value in pixels scaled by height/100. For example, 8.dp at density
        // 2 is 16px, and a 50px-tall box turns that into 8px; a null radius gives square corners.
        val radius = cornerRadius?.let {
            with(density) { it.toPx() } * containerHeight / 100
        } ?: 0f

        if (sides.contains(Edge.LEFT)) {
            // With a top edge, the segment starts below the corner arc; otherwise it starts half a
            // stroke width down. Without a bottom edge, it runs to the full height.
            val start = if (sides.contains(Edge.TOP)) radius else strokeWidth / 2
            val end = if (sides.contains(Edge.BOTTOM)) containerHeight - radius else containerHeight
            // Vertical lines are centred on x = 0 and x = width, so half of each stroke lies
            // outside the box, while the top and bottom lines are inset by half a stroke.
            p1.drawLine(brush = brush, start = Offset(0f, start), end = Offset(0f, end), strokeWidth = strokeWidth)
        }
        if (sides.contains(Edge.RIGHT)) {
            val start = if (sides.contains(Edge.TOP)) radius else strokeWidth / 2
            val end = if (sides.contains(Edge.BOTTOM)) p1.size.height - radius else p1.size.height
            p1.drawLine(
                brush = brush,
                start = Offset(containerWidth, start),
                end = Offset(p1.size.width, end),
                strokeWidth = strokeWidth
            )
        }

        if (sides.contains(Edge.TOP)) {
            p1.drawLine(
                brush = brush,
                start = Offset(radius, strokeWidth / 2),
                end = Offset(containerWidth - radius, strokeWidth / 2),
                strokeWidth = strokeWidth
            )
            // Both top corner arcs are drawn whenever TOP is listed, whether or not LEFT or RIGHT
            // are. They sweep 180→270 and 270→360 degrees inside 2×radius squares at the two top
            // corners.
            p1.drawArc(
                brush = brush,
                startAngle = 180f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset.Zero,
                size = Size(radius * 2, radius * 2),
                style = Stroke(strokeWidth)
            )
            p1.drawArc(
                brush = brush,
                startAngle = 270f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(containerWidth - radius * 2, 0f),
                size = Size(radius * 2, radius * 2),
                style = Stroke(strokeWidth)
            )
        }
        // The bottom arcs mirror the top ones, sweeping 90→180 at the bottom-left and 0→90 at the
        // bottom-right. With a zero radius they have zero size.
        if (sides.contains(Edge.BOTTOM)) {
            p1.drawLine(
                brush = brush,
                start = Offset(radius, containerHeight - strokeWidth / 2),
                end = Offset(containerWidth - radius, containerHeight - strokeWidth / 2),
                strokeWidth = strokeWidth
            )
            p1.drawArc(
                brush = brush,
                startAngle = 90f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(0f, containerHeight - radius * 2),
                size = Size(radius * 2, radius * 2),
                style = Stroke(strokeWidth)
            )
            p1.drawArc(
                brush = brush,
                startAngle = 0f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(containerWidth - radius * 2, containerHeight - radius * 2),
                size = Size(radius * 2, radius * 2),
                style = Stroke(strokeWidth)
            )
        }

    }
}
