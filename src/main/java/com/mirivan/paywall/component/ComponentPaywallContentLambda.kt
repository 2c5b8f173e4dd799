/*
 * Compose content lambda that captures everything the paywall activity needs to render one
 * component. When Compose invokes it, it forwards the captured values to the activity's
 * renderContent.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer

internal class ComponentPaywallContentLambda(
    private val `$changed`: Int,
    private val `$component`: BasePaywallComponent,
    private val `$initialState`: InitialState?,
    private val `$viewState`: VideoPaywallPlayer,
    private val `$activity`: ComponentPaywallBaseActivity,
    private val `$skus`: List<NamiSKU>,
    private val `$items`: List<SkuMenu>,
    private val `$homePaywallDataAttributes`: Map<String, Map<String, Any>>,
    private val `$customFonts`: Map<String, CustomFont>,
    private val `$isOverlay`: Boolean,
    private val `$isInteractive`: Boolean
) :
    Function2<Composer?, Int, Unit> {
     override fun invoke(
         composer: Composer?,
         p1: Int
     ) {
         // The incoming int argument is unused. Instead, the captured $changed value with its
         // lowest bit set goes through updateChangedFlags and is passed on with the live composer
         // and the captured component, state, SKUs, items, attributes and fonts.
         `$activity`.renderContent(
             updateChangedFlags(`$changed` or 1), composer, `$component`, `$initialState`, `$viewState`, `$skus`,
             `$items`,`$homePaywallDataAttributes`, `$customFonts`, `$isOverlay`,
             `$isInteractive`
         )
     }
}
