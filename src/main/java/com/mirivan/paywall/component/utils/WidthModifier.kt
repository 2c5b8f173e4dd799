package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ComposeGroupHelper
import com.mirivan.paywall.component.ConditionalModifiers

/**
 * Sets a width from a size value. A Double becomes a fixed width multiplied by scale: 120.0 with
 * scale 1.5 asks toDpFromDouble for 180. Types other than String and Double change nothing.
 */
class WidthModifier(
    val sizeValue: Any,
    val scale: Float,
    val roundToDp: Boolean,
    val component: BasePaywallComponent,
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
            -2141274866,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -2141274866,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:423)",
            )
        }
        val result = when (val sizeValue = sizeValue) {
            is String -> {
                // For percent text the number itself is not read here. ImageWidthModifier only
                // chooses between filling and wrapping the width.
                ConditionalModifiers.conditional(
                    modifier,
                    UiUtils.isPercentString(sizeValue),
                    null,
                    ImageWidthModifier(
                        component,
                    ),
                )
            }

            is Double -> modifier.width(UiUtils.toDpFromDouble(sizeValue * scale, roundToDp, 0.0f, composer, 0, 2))
            else -> modifier
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return result
    }
}
