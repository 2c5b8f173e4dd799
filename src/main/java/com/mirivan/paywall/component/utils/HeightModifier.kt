package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ComposeGroupHelper
import com.mirivan.paywall.component.ConditionalModifiers

/**
 * Sets a height from a size value. "fitContent" wraps the content height, and a Double becomes a
 * fixed height multiplied by scale: 48.0 with scale 2 asks toDpFromDouble for 96. Other types
 * change nothing.
 */
class HeightModifier(
    val sizeValue: Any,
    val allowFit: Boolean,
    val widthValue: Any?,
    val scale: Float,
    val roundToDp: Boolean,
    val fillEnabled: Boolean,
    val component: BasePaywallComponent,
) : Function3<Modifier, Composer, Int, Modifier> {
    override operator fun invoke(modifier: Modifier, composer: Composer, changed: Int): Modifier {
        val dirty = ComposeGroupHelper.startGroupWithValue(
            changed,
            modifier,
            "\$this\$conditional",
            composer,
            -1111600281,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -1111600281,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:400)",
            )
        }
        val result = when (val sizeValue = sizeValue) {
            is String -> {
                // The result of this call is not chained into the returned modifier.
                ConditionalModifiers.conditional(
                    modifier,
                    UiUtils.isPercentString(sizeValue),
                    null,
                    FillMaxHeightModifier.instance,
                )

                // WrapContentHeightModifier is passed only when the text is exactly "fitContent",
                // allowFit is set and the width is an explicit Double.
                ConditionalModifiers.conditional(
                    modifier,
                    sizeValue == "fitContent" && allowFit && widthValue is Double,
                    null,
                    WrapContentHeightModifier(
                        fillEnabled,
                        roundToDp,
                        component,
                    ),
                )
            }
            is Double -> modifier.height(UiUtils.toDpFromDouble(sizeValue * scale, roundToDp, 0.0f, composer, 0, 2))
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
