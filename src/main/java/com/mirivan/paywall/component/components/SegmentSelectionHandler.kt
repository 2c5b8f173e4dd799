/*
 * Reports a segment selection by forwarding the picker's onTap action, the SKU and the chosen
 * item's text to UiUtils.invokeAction. Unlike SegmentItemClickHandler it holds no selection state,
 * so it changes no index.
 */
package com.mirivan.paywall.component.components

import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.SegmentPickerComponent
import com.mirivan.api.model.component.SegmentPickerItemComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.component.utils.UiUtils

internal class SegmentSelectionHandler(
    private val onUserAction: (
        action: UserAction,
        sku: NamiSKU?,
        presentableId: String?,
        path: String?,
        eventOverrideName: String?,
    ) -> Unit,
    private val picker: SegmentPickerComponent,
    private val sku: NamiSKU?,
    private val item: BasePaywallComponent
) : (String) -> Unit {
    /**
     * selectedItemId becomes the viewId. item must be a SegmentPickerItemComponent for the cast
     * that supplies the label.
     */
    override fun invoke(selectedItemId: String) {
        UiUtils.invokeAction(
            onUserAction = onUserAction,
            onTap = picker.onTap,
            sku = sku,
            viewId = selectedItemId,
            label = (item as SegmentPickerItemComponent).text
        )
    }
}
