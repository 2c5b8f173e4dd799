/*
 * Wraps a call to the renderer's renderBackground in a @Composable () -> Unit, so the background
 * for one component can be passed around as composable content. Every argument is captured at
 * construction and passed through unchanged and in the same order. A change to any of them
 * therefore needs a new instance.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.Composable
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer

internal class ContainerRecomposeLambda(
    val component: BasePaywallComponent,
    val initialState: InitialState,
    val renderContext: VideoPaywallPlayer?,
    val renderer: ComponentPaywallBaseActivity,
    val skus: List<NamiSKU>,
    val productGroups: List<SkuMenu>,
    val nestedAttributes: Map<String, Map<String, Any?>>,
    val customFonts: Map<String, CustomFont>,
    val selectable: Boolean,
    val active: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        this.renderer.renderBackground(
            this.component,
            this.initialState,
            this.renderContext,
            this.skus,
            this.productGroups,
            this.nestedAttributes,
            this.customFonts,
            this.selectable,
            this.active,
        )
    }
}
