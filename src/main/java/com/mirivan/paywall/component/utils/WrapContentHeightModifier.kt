package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ComposeGroupHelper
import com.mirivan.paywall.component.ConditionalModifiers

/**
 * Lets the content take its own height, then adds ComponentSizeModifier only under the fillEnabled
 * condition.
 */
class WrapContentHeightModifier(val fillEnabled: Boolean, val wrapEnabled: Boolean, val component: BasePaywallComponent) : Function3<Modifier, Composer, Int, Modifier> {
    override operator fun invoke(modifier: Modifier, composer: Composer, changed: Int): Modifier {
        val dirty = ComposeGroupHelper.startGroupWithValue(
            changed,
            modifier,
            "\$this\$conditional",
            composer,
            -1638400937,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -1638400937,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:406)",
            )
        }
        // With unbounded = true the content may measure taller than the incoming maximum height
        // instead of being limited to it. The ComponentSizeModifier part is chained after
        // wrapContentHeight.
        val result = ConditionalModifiers.conditional(
            modifier.wrapContentHeight(unbounded = true),
            fillEnabled,
            null,
            ComponentSizeModifier(
                component,
                wrapEnabled,
            ),
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return result
    }
}
