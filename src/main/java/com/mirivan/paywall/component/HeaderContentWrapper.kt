/*
 * Box-scoped content lambda that renders a header component through horizontalChildWrapper. It
 * passes the captured paywall data together with the activity's current launch context, back-press
 * handler and navigation listener.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu

internal class HeaderContentWrapper(
    private val `$isOverlay`: Boolean,
    private val `$it`: BasePaywallComponent,
    private val `$skus`: List<NamiSKU>,
    private val `$items`: List<SkuMenu>,
    private val `$homePaywallDataAttributes`: Map<String, Map<String, Any>>,
    private val `$initialState`: InitialState?,
    private val `$activity`: ComponentPaywallBaseActivity,
    private val `$isInteractive`: Boolean,
    private val `$customFonts`: Map<String, CustomFont>,
    private val `$changed`: Int
) : Function3<BoxScope, Composer?, Int, Unit> {
    override fun invoke(
        `$this$HorizontalChildWrapper`: BoxScope,
        composer: Composer?,
        p2: Int
    ) {
        // This call mirrors the footer wrapper except that the flag after 0L is false and the
        // second flag word is 0. launchContext.value is read when the lambda runs, so each
        // invocation sees the latest context. The BoxScope receiver and the incoming int are
        // unused.
        horizontalChildWrapper(
            `$isOverlay`,
            `$it`,
            null,
            `$skus`,
            `$items`,
            `$homePaywallDataAttributes`,
            `$initialState`,
            `$activity`.launchContext.value,
            `$activity`.backPressHandler,
            null, null, false, false, 0L, null, false,
            false, false, false, false, 0.0f,
            `$isInteractive`,
            `$customFonts`,
            null,
            `$activity`.navigationListener,
            null, null, null, null, composer,
            `$changed` and 0xe or 0x12491c0, 0, (`$changed` shr 15) and 0x70 or 0x200, 513801728
        )
    }

}
