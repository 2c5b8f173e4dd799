/*
 * Renders a paywall component inside a box-with-constraints scope as a full-size lazy column. The
 * column takes its spacing and alignment from the component when it is a ContainerComponent. The
 * whole component is passed to LazyColumnContent, which adds it as a single lazy item drawn by
 * LazyItemContent. The flags and data captured in the constructor are passed along unchanged down
 * that chain.
 */
package com.mirivan.paywall.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.custom.ContentAlignmentMapper
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.PaywallPurchase
import com.mirivan.paywall.component.PaywallViewModel
import com.mirivan.paywall.component.utils.UiUtils
import kotlin.Unit

internal class BoxWithConstraintsContent(
    val component: BasePaywallComponent,
    val isLarge: Boolean,
    val changedFlags: Int,
    val skus: List<NamiSKU>,
    val purchases: List<PaywallPurchase>,
    val componentStates: Map<String, Map<String, Any?>>,
    val initialState: InitialState?,
    val viewState: ComponentPaywallBaseActivity,
    val isInteractive: Boolean,
    val customFonts: Map<String, CustomFont>,
    val viewModel: PaywallViewModel
) : Function3<BoxWithConstraintsScope, Composer?, Int, Unit> {
    override fun invoke(
        p1: BoxWithConstraintsScope,
        p2: Composer?,
        p3: Int
    ) {
        val modifier = Modifier.fillMaxSize()
        // Spacing and vertical alignment come from the container, and the vertical alignment falls
        // back to its shared alignment field when verticalAlignment is null. A component that is
        // not a container passes null to both mappers.
        val verticalArrangement = Arrangement.spacedBy(
            UiUtils.toDpFromDouble((component as? ContainerComponent)?.spacing, isLarge),
            ContentAlignmentMapper.toVerticalAlignment((component as? ContainerComponent)?.verticalAlignment ?: (component as? ContainerComponent)?.alignment)
        )
        // Horizontal alignment uses the same fallback to the shared alignment field, and
        // fit-content handling is always off here.
        val horizontalAlignment = ContentAlignmentMapper.toHorizontalAlignment((component as? ContainerComponent)?.horizontalAlignment ?: (component as? ContainerComponent)?.alignment, isFitContent = false)
        // userScrollEnabled is the negation of isLarge, so a large layout cannot be scrolled by
        // the user. For example, isLarge = true gives userScrollEnabled = false.
        LazyColumn(
            modifier = modifier,
            verticalArrangement = verticalArrangement,
            horizontalAlignment = horizontalAlignment,
            userScrollEnabled = isLarge.not(),
            content = LazyColumnContent(component, isLarge, skus, purchases, componentStates, initialState, viewState, isInteractive, customFonts, viewModel, changedFlags)
        )
    }
}
