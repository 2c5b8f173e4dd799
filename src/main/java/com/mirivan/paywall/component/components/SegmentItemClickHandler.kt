/*
 * Handles a tap on one item of a segment picker. It records that item's position as the selected
 * index and then reports the picker's onTap action through UiUtils.invokeAction.
 */
package com.mirivan.paywall.component.components

import androidx.compose.runtime.MutableState
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.SegmentPickerComponent
import com.mirivan.api.model.component.SegmentPickerItemComponent
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.component.utils.UiUtils

internal class SegmentItemClickHandler(
    private val segmentIndex: Int,
    private val onUserAction: (
        action: UserAction,
        sku: NamiSKU?,
        presentableId: String?,
        path: String?,
        eventOverrideName: String?,
    ) -> Unit,
    private val picker: SegmentPickerComponent,
    private val sku: NamiSKU?,
    private val item: BasePaywallComponent,
    private val selectedIndex: MutableState<Int>
) : (String) -> Unit {
    override fun invoke(activeSegmentItemId: String) {
        // Writing the MutableState first makes Compose recompose every reader with the new
        // selection. For example, tapping the third segment, built with segmentIndex 2, sets
        // selectedIndex to 2 whatever its previous value.
        selectedIndex.value = segmentIndex
        // item must be a SegmentPickerItemComponent, because its text is read through a cast to
        // supply the label sent with the action.
        UiUtils.invokeAction(
            onUserAction = onUserAction,
            onTap = picker.onTap,
            sku = sku,
            viewId = activeSegmentItemId,
            label = (item as SegmentPickerItemComponent).text
        )
    }
}
