/*
 * Click callback for a play/pause button that behaves the same as PlayPauseToggleAction. It writes
 * the given component into the shared MutableState, then forwards the configured action and SKU
 * through UiUtils.invokeAction, with its other arguments set to null.
 */
package com.mirivan.paywall.component.components

import androidx.compose.runtime.MutableState
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.PlayPauseButtonComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.component.utils.UiUtils

class PlayPauseToggleActionCopy(
    private val state: MutableState<BasePaywallComponent>,
    private val component: PlayPauseButtonComponent,
    private val handler: (action: UserAction, sku: NamiSKU?, flow_id: String?, campaign_id: String?, paywall_id: String?) -> Unit,
    private val action: UserAction?,
    private val sku: NamiSKU?,
) : () -> Unit {

    override fun invoke() {
        // The state is written first, so it already holds this component when the handler is
        // invoked.
        state.value = component
        UiUtils.invokeAction(handler, action, null, sku, null, null, null)
    }

}
