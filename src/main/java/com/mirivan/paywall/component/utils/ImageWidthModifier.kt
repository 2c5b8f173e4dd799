package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ImageComponent
import com.mirivan.api.model.component.custom.ContentAlignment
import com.mirivan.paywall.component.ComposeGroupHelper

/**
 * An image aligned anywhere other than CENTER wraps its width. A centered image, or any other kind
 * of component, fills the full width.
 */
class ImageWidthModifier(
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
            -848347385,
        )
        if (isTraceInProgress()) {
            traceEventStart(
                -848347385,
                dirty,
                -1,
                "com.mirivan.paywall.component.utils.setWidthAndHeight.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UIUtils.kt:426)",
            )
        }
        // The is-check smart-casts component so its alignment can be read. Components that are not
        // images always reach fillMaxWidth.
        val result = if (component is ImageComponent && component.alignment != ContentAlignment.CENTER) {
            modifier.wrapContentWidth()
        } else {
            modifier.fillMaxWidth()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
        composer.endReplaceableGroup()
        return result
    }
}
