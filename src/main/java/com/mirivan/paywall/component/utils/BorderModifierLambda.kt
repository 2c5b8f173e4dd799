package com.mirivan.paywall.component.utils

import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.mirivan.api.model.component.custom.Edge
import com.mirivan.paywall.component.ComposeGroupHelper

/**
 * Factory for a composed modifier, taking the explicit composer and changed flags.
 */
class BorderModifierLambda(private val borderWidth: Dp,
                           private val cornerRadius: Dp?,
                           private val sides: List<Edge>,
                           private val color: Color): (Modifier, Composer, Int) -> Modifier {

    @OptIn(InternalComposeApi::class, ComposeCompilerApi::class)
    override fun invoke(p1: Modifier, p2: Composer, p3: Int): Modifier {
        // opens the replaceable group for the composed body; closed below
        val changed = ComposeGroupHelper.startComposedGroup(p3, p1, "\$this\$composed", p2, 628303886)
        // Tracing runs only while a trace is active. The key here must match the one passed to
        // startComposedGroup.
        if (isTraceInProgress()) {
            traceEventStart(
                628303886, changed, -1,
                "com.mirivan.paywall.component.utils.customBorder.<anonymous> (UIUtils.kt:486)"
            )
        }
        // Density is read from the composition, so the pixel width follows the current screen.
        val density: Density = p2.consume(LocalDensity)
        val width = with(density) { borderWidth.toPx() }
        val modifier = p1.drawBehind(RoundedBorderDrawLambda(
            cornerRadius = cornerRadius,
            sides = sides,
            color = color,
            density = density,
            strokeWidth = width
        ))
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        // Closes the group opened by startComposedGroup. It must run before every return, or the
        // composer's groups become unbalanced.
        p2.endReplaceableGroup()
        return modifier
    }
}
