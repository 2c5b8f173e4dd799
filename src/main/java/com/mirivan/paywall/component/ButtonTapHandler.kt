/*
 * Click callback for a paywall button. When enabled is explicitly false, it only sets
 * disabledState. Otherwise it marks button as selected and passes tapButton's onTap and actionTap,
 * the SKU and the value as a string to UiUtils.invokeAction.
 */
package com.mirivan.paywall.component

import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ButtonComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.component.utils.UiUtils

/**
 * Button tap handler that encapsulates button click logic
 */
internal class ButtonTapHandler(
    private val enabled: Boolean?,
    private val selectedComponent: androidx.compose.runtime.MutableState<BasePaywallComponent?>,
    private val button: ButtonComponent,
    private val onAction: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
    private val tapButton: ButtonComponent,
    private val sku: NamiSKU?,
    private val value: Any?,
    private val disabledState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A null enabled counts as enabled.
        if (enabled != null && !enabled) {
            disabledState.value = true
        } else {
            selectedComponent.value = button
            // Selection uses button while the actions come from tapButton, and a null value is
            // passed as the string "null".
            UiUtils.invokeAction(
                onAction,
                tapButton.onTap,
                tapButton.actionTap,
                sku,
                null,
                null,
                value.toString()
            )
        }
    }
}
