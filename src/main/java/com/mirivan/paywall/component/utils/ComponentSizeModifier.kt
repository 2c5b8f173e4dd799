package com.mirivan.paywall.component.utils

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.paywall.component.ComposeGroupHelper

/**
 * Hands the modifier to UiUtils.setPadding together with the component and fillEnabled. The group
 * and trace calls around it add nothing to the result.
 */
class ComponentSizeModifier(
    val component: BasePaywallComponent,
    val fillEnabled: Boolean,
) : Function3<Modifier, Composer, Int, Modifier> {
    override operator fun invoke(
        modifier: Modifier,
        composer: Composer,
        changed: Int,
    ): Modifier {
        // Opens the group that endReplaceableGroup closes. Skipping either call leaves the
        // composer's groups unbalanced.
        val dirty = ComposeGroupHelper.startGroupWithValue(
            changed,
            modifier,
            "\$this\$conditional",
            composer,
            1095295064,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                1095295064,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:407)",
            )
        }
        val result = UiUtils.setPadding(modifier, fillEnabled, component)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return result
    }
}
