/*
 * Box-scoped content lambda that renders the paywall footer container through
 * horizontalChildWrapper. It combines the captured paywall data with values read from the activity
 * at invocation time: the current launch context, the back-press handler and the navigation
 * listener.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu

internal class FooterContentWrapper(
    private val `$isOverlay`: Boolean,
    private val `$footerContainerComponent`: BasePaywallComponent,
    private val `$skus`: List<NamiSKU>,
    private val `$items`: List<SkuMenu>,
    private val `$homePaywallDataAttributes`: Map<String, Map<String, Any>>,
    private val `$initialState`: InitialState?,
    private val `$activity`: ComponentPaywallBaseActivity,
    private val `$isInteractive`: Boolean,
    private val `$customFonts`: Map<String, CustomFont>,
    private val `$changed`: Int
) :
    Function3<BoxScope, Composer?, Int, Unit> {
     override fun invoke(
         `$this$HorizontalChildWrapper`: BoxScope,
         composer: Composer?,
         p2: Int
     ) {
         // This call differs from the header wrapper's only in passing true at the flag after 0L
         // and 196608 as the second flag word. The remaining flag words are built from the
         // captured $changed bits. The BoxScope receiver and the incoming int are not used.
         horizontalChildWrapper(
            `$isOverlay`,
            `$footerContainerComponent`,
            null, `$skus`,
             `$items`,`$homePaywallDataAttributes`, `$initialState`,
             `$activity`.launchContext.value,
             `$activity`.backPressHandler,
             null, null, false, false, 0L, null, true,
             false, false, false, false, 0.0f,
            `$isInteractive`, `$customFonts`, null, `$activity`.navigationListener,
             null, null, null, null, composer,
             `$changed` and 0xe or 0x12491c0, 196608, (`$changed` shr 15) and 0x70 or 0x200, 513768960
        )
    }
}
