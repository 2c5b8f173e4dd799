/*
 * Builds a linear-gradient ShaderBrush from an angle and a list of (offset, colour) stops. The
 * angle is normalised once, at construction. createShader then fits the gradient line to each size
 * it receives, centred on the box, and splits the stored pairs into the separate colour and offset
 * lists that LinearGradientShader expects.
 */
package com.mirivan.paywall.component.utils

import android.graphics.Shader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class LinearGradientBrush(
    colorStops: ArrayList<Pair<Float, Color>>,
    private val tileMode: TileMode,
    angle: Float,
    startFromTop: Boolean,
) : ShaderBrush() {

    private val colorStops: List<Pair<Float, Color>> = colorStops

    /**
     * Normalised into [0, 360); with startFromTop the angle is first turned into 90 minus angle,
     * so 0 becomes 90, while -30 without startFromTop becomes 330.
     */
    private val angle = if (startFromTop) ((90f - angle) % 360 + 360) % 360 else (angle % 360 + 360) % 360

    private val angleRadians = Math.toRadians(this.angle.toDouble()).toFloat()

    override fun createShader(size: Size): Shader {

        val h = size.height
        val w = size.width

        // The gradient length is the box diagonal projected onto the gradient direction. For a
        // 100×100 box at angle 0: r≈141.4, a=π/4, y=-π/4, yy=100 and z=50, which gives p1=(0,50)
        // and p2=(100,50).
        val r = sqrt(w.pow(2) + h.pow(2))
        val a = acos(w / r)
        val y = if(angle > 90f && angle < 180f || angle > 270f && angle < 360f) {
            PI.toFloat() - angleRadians - a
        } else {
            angleRadians - a
        }
        val yy = r * cos(y)
        val z = abs(yy) / 2

        val x1 = cos(angleRadians) * z
        val y1 = z * sin(angleRadians)

        // Screen y grows downward, so y1 is added for p1 and subtracted for p2; at angle 90 the
        // gradient runs from bottom centre to top centre.
        val p1 = Offset(size.center.x - x1, size.center.y + y1)
        val p2 = Offset(size.center.x + x1, size.center.y - y1)

        val colors = colorStops.map { colorStop ->
            colorStop.second
        }
        val colorStops = colorStops.map { colorStop ->
            colorStop.first
        }

        return LinearGradientShader(from = p1, to = p2, colors = colors, colorStops = colorStops, tileMode = tileMode)

    }

    /**
     * Equality uses the normalised angle, so inputs that normalise to the same value compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinearGradientBrush) return false
        if (colorStops != other.colorStops) return false
        if (angle != other.angle) return false
        if (tileMode != other.tileMode) return false
        return true
    }

    override fun hashCode(): Int {
        var result = colorStops.hashCode()
        result = 31 * result + angle.hashCode()
        result = 31 * result + tileMode.hashCode()
        return result
    }

    override fun toString(): String {
        return "LinearGradient(colors=${colorStops}, angle=${angle}, tileMode=${tileMode})"
    }
}
