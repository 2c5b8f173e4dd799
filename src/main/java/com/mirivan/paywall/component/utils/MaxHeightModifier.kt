package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mirivan.paywall.component.ComposeGroupHelper
import com.mirivan.paywall.component.ConditionalModifiers

/**
 * Applies a maximum height from a size value. Percent text goes through PercentMaxHeightModifier,
 * a Double is multiplied by screenSize, and any other type leaves the modifier unchanged.
 */
class MaxHeightModifier(
    val sizeValue: Any,
    val screenSize: Float,
    val roundToDp: Boolean,
    val scale: Float,
) : Function3<Modifier, Composer, Int, Modifier> {
    override operator fun invoke(
        modifier: Modifier,
        composer: Composer,
        changed: Int,
    ): Modifier {
        val dirty = ComposeGroupHelper.startGroupWithValue(
            changed,
            modifier,
            "\$this\$conditional",
            composer,
            -804868416,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -804868416,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:377)",
            )
        }
        // PercentMaxHeightModifier is passed only under the isPercentString condition. For a
        // Double, 0.5 with screenSize 800 asks toDpFromDouble for 400.
        val result = when (val sizeValue = sizeValue) {
            is String -> ConditionalModifiers.conditional(
                modifier,
                UiUtils.isPercentString(
                    sizeValue,
                ),
                null,
                PercentMaxHeightModifier(sizeValue, scale),
            )
            is Double -> modifier.heightIn(
                max = UiUtils.toDpFromDouble(
                    sizeValue * screenSize,
                    roundToDp,
                    0.0f,
                    composer,
                    0,
                    2,
                ),
            )
            else -> modifier
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        // Closes the group opened by startGroupWithValue, so it must run on every path.
        composer.endReplaceableGroup()
        return result
    }
}
