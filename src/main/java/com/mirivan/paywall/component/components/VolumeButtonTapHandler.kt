/*
 * Acts as a zero-argument tap callback for a volume button: it stores the button component in the
 * shared state, then forwards the action and SKU to invokeAction, with null in every other slot.
 */
package com.mirivan.paywall.component.components

import androidx.compose.runtime.MutableState
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.VolumeButtonComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.component.utils.UiUtils

internal class VolumeButtonTapHandler(
    private val componentState: MutableState<BasePaywallComponent>,
    private val component: VolumeButtonComponent,
    private val handler: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
    private val action: UserAction,
    private val sku: NamiSKU
): () -> Unit {
    /**
     * The state is written before the action runs, so the handler already sees the updated
     * component.
     */
    override fun invoke() {
        componentState.value = component
        UiUtils.invokeAction(handler, action, null, sku, null, null, null)
    }
}
