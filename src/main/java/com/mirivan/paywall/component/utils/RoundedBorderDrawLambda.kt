/*
 * Paints a solid-colour border on a selected subset of edges; it is invoked as a draw callback
 * with the DrawScope of the element it draws behind. Each call measures the scope, computes the
 * corner radius, then handles the edges in the order left, right, top, bottom. The horizontal
 * edges carry the rounded corners, and the vertical edges end where a corner begins.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.mirivan.api.model.component.custom.Edge

class RoundedBorderDrawLambda(
                              private val cornerRadius: Dp?,
                              private val density: Density,
                              private val sides: List<Edge>,
                              private val color: Color,
                              private val strokeWidth: Float): (DrawScope) -> Unit {

    /**
     * Invoke the lambda. Additional information about the drawing
     * environment can be accessed using [DrawScope].
     */
    override operator fun invoke(p1: DrawScope) {
        val containerWidth = p1.size.width
        val containerHeight = p1.size.height
        // The corner radius grows with the box height: the Dp's pixel value is multiplied by
        // height/100. So 10.dp at density 3 (30px) on a 200px-tall box gives 60px, and null yields
        // 0.
        val radius = cornerRadius?.let {
            with(density) { it.toPx() } * containerHeight / 100
        } ?: 0f

        if (sides.contains(Edge.LEFT)) {
            // Example with radius 12 and stroke 4: with TOP the left line starts at y=12, without
            // it at y=2. With BOTTOM it ends at height−12, without it at the full height.
            val start = if (sides.contains(Edge.TOP)) radius else strokeWidth / 2
            val end = if (sides.contains(Edge.BOTTOM)) containerHeight - radius else containerHeight
            p1.drawLine(color = color, start = Offset(0f, start), end = Offset(0f, end), strokeWidth = strokeWidth)
        }
        if (sides.contains(Edge.RIGHT)) {
            val start = if (sides.contains(Edge.TOP)) radius else strokeWidth / 2
            val end = if (sides.contains(Edge.BOTTOM)) p1.size.height - radius else p1.size.height
            // The right line sits on x = width and is centred on that edge, like the left line at
            // x = 0, whereas the top and bottom lines are moved inward by half the stroke.
            p1.drawLine(
                color = color,
                start = Offset(containerWidth, start),
                end = Offset(p1.size.width, end),
                strokeWidth = strokeWidth
            )
        }

        if (sides.contains(Edge.TOP)) {
            p1.drawLine(
                color = color,
                start = Offset(radius, strokeWidth / 2),
                end = Offset(containerWidth - radius, strokeWidth / 2),
                strokeWidth = strokeWidth
            )
            // Arc angles are measured clockwise from the positive x-axis. So 180→270 traces the
            // top-left corner and 270→360 the top-right, each inside a 2×radius square at that
            // corner, and both depend only on TOP being listed.
            p1.drawArc(
                color = color,
                startAngle = 180f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset.Zero,
                size = Size(radius * 2, radius * 2),
                style = Stroke(strokeWidth)
            )
            p1.drawArc(
                color = color,
                startAngle = 270f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(containerWidth - radius * 2, 0f),
                size = Size(radius * 2, radius * 2),
                style = Stroke(strokeWidth)
            )
        }
        // The bottom arcs use 90→180 for the bottom-left and 0→90 for the bottom-right. Their
        // squares start at height minus 2×radius, and the line between them is inset by half a
        // stroke from the bottom.
        if (sides.contains(Edge.BOTTOM)) {
            p1.drawLine(
                color = color,
                start = Offset(radius, containerHeight - strokeWidth / 2),
                end = Offset(containerWidth - radius, containerHeight - strokeWidth / 2),
                strokeWidth = strokeWidth
            )
            p1.drawArc(
                color = color,
                startAngle = 90f,
                sweepAngle = 90f,
                useCenter = false,
                topLeft = Offset(0f, containerHeight - radius * 2),
                size = Size(radius * 2, radius * 2),
                style = Stroke(strokeWidth)
            )
            p1.drawArc(
                color = color,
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
