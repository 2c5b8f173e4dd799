/*
 * Public click callback that works like ButtonTapHandler but takes a non-null SKU. When enabled is
 * explicitly false it only sets disabledState; a null enabled counts as enabled. Otherwise it
 * selects button and passes tapButton's actions, the SKU and the value's string form to
 * UiUtils.invokeAction.
 */
package com.mirivan.paywall.component

import androidx.compose.runtime.MutableState
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ButtonComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.component.utils.UiUtils

class DisabledAwareButtonClick(
    private val enabled: Boolean?,
    private val selectedComponent: MutableState<BasePaywallComponent?>,
    private val button: ButtonComponent,
    private val onAction: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
    private val tapButton: ButtonComponent,
    private val sku: NamiSKU,
    private val value: Any?,
    private val disabledState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        if (enabled != null && !enabled) {
            disabledState.value = true
        } else {
            selectedComponent.value = button
            UiUtils.invokeAction(onAction, tapButton.onTap, tapButton.actionTap, sku, null, null, value.toString()
            )
        }
    }
}
