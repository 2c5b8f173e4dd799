/*
 * Turns a paywall component's four padding values and its border width into one Compose padding
 * modifier, so content sits inside both the configured padding and the border stroke. The border
 * width is resolved once, with the shared variable context, and added to every side. Top goes
 * through resolvePaddingValue with that same context, while the other three sides convert their
 * raw values directly.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext

class ComponentPaddingModifier(
    private val component: Any?,
    private val sku: NamiSKU?,
    private val skus: List<NamiSKU>,
    private val variables: Map<String, Any?>?,
    private val initialState: InitialState?,
    private val launchContext: PaywallLaunchContext?,
    private val nestedVariables: Map<String, Map<String, Any?>>?,
    private val extraVariables: Map<String, Any?>?,
    private val items: List<SkuMenu>,
    private val enabled: Boolean,
) {

    /**
     * The cast of component to BasePaywallComponent throws for any other type, null included. It
     * also smart-casts component for the later property reads.
     */
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {

        // The border width is added on every side so the content is not covered by the border.
        val borderWidth = resolveDoubleValue(
            value = (component as BasePaywallComponent).borderWidth,
            sku = sku,
            skus = skus,
            variables = variables,
            initialState = initialState,
            launchContext = launchContext,
            nestedVariables = nestedVariables,
            extraVariables = extraVariables,
            items = items
        ).toDpFromDouble(enabled)

        val top = (resolvePaddingValue(
            value = component.topPadding,
            async = enabled,
            sku = sku,
            skus = skus,
            variables = variables,
            initialState = initialState,
            launchContext = launchContext,
            nestedVariables = nestedVariables,
            extraVariables = extraVariables,
            items = items,
        )  + borderWidth)


        val bottom = (component.bottomPadding.toDpFromDouble(enabled) + borderWidth)

        // start and end follow layout direction, so in a right-to-left layout leftPadding lands on
        // the right edge. Example: a leftPadding of 8dp and a 2dp border give a start inset of
        // 10dp.
        return modifier.padding(
            start = (component.leftPadding.toDpFromDouble(enabled) + borderWidth),
            top = top,
            end = (component.rightPadding.toDpFromDouble(enabled) + borderWidth),
            bottom = bottom,

            )
    }
}
