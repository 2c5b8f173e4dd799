/*
 * Draws a blurred, offset rounded-rectangle shadow through the platform Paint shadow layer.
 * ShadowModifier is itself a DrawScope function, so it is invoked with the scope to draw.
 * ShadowDrawer builds one from a packed colour value, using spread as the corner radius.
 */
package com.mirivan.paywall.component.utils.modifiers

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class ShadowModifier(
    private val shadowColor: Color,
    private val shadowAlpha: Float,
    private val blurRadius: Dp,
    private val offsetX: Dp,
    private val offsetY: Dp,
    private val cornerRadius: Dp,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val transparentColor = shadowColor.copy(alpha = shadowAlpha).toArgb()
        // The rectangle's own paint is fully transparent, so only the shadow layer is visible and
        // no filled box covers the content.
        val colorTransparent = shadowColor.copy(alpha = 0.0f).toArgb()

        with(drawScope) {
            drawIntoCanvas {
                val paint = Paint()
                val frameworkPaint = paint.asFrameworkPaint()
                frameworkPaint.color = colorTransparent

                // The shadow takes the colour at shadowAlpha, and the blur radius and offsets are
                // converted from dp to pixels with the draw scope's density.
                frameworkPaint.setShadowLayer(
                    blurRadius.toPx(),
                    offsetX.toPx(),
                    offsetY.toPx(),
                    transparentColor
                )
                // The rectangle spans the whole draw area from the origin, so the shadow follows
                // the element's bounds, shifted by the offsets.
                it.drawRoundRect(
                    0f,
                    0f,
                    drawScope.size.width,
                    drawScope.size.height,
                    cornerRadius.toPx(),
                    cornerRadius.toPx(),
                    paint
                )
            }
        }
    }
}

/** The shadow's drawing ([ShadowModifier]) from ShadowData's packed colour, its corners rounded by spread. */
internal fun ShadowDrawer(color: Long, alpha: Float, blurRadius: Dp, offsetX: Dp, offsetY: Dp, spread: Float): (DrawScope) -> Unit =
    ShadowModifier(Color(color.toULong()), alpha, blurRadius, offsetX, offsetY, spread.dp)
