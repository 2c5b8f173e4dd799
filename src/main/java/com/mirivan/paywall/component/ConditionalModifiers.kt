package com.mirivan.paywall.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mirivan.api.model.CustomFont
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.ButtonComponent
import com.mirivan.api.model.component.ContainerComponent
import com.mirivan.api.model.component.ImageComponent
import com.mirivan.api.model.component.ProductContainerComponent
import com.mirivan.api.model.component.SegmentPickerComponent
import com.mirivan.api.model.component.SpacerComponent
import com.mirivan.api.model.component.StackComponent
import com.mirivan.api.model.component.TextComponent
import com.mirivan.api.model.component.VideoComponent
import com.mirivan.api.model.component.custom.ContentAlignmentMapper
import com.mirivan.api.model.component.custom.ImageFitMapper
import com.mirivan.api.model.component.custom.Orientation
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.component.custom.expandTemplate
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.VideoPaywallPlayer
import com.mirivan.paywall.component.components.SegmentItemClickHandler
import com.mirivan.paywall.component.utils.UiUtils
import com.mirivan.paywall.component.utils.parseRgbColor
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * The component renderer: draws a paywall component by its type, with its conditional
 * attributes applied, its texts filled from smart text, and its taps sent to the screen's action
 * handler.
 */
internal object ConditionalModifiers {

    /** The modifier with ifTrue applied when the condition holds, else with ifFalse, if any. */
    fun conditional(
        modifier: Modifier,
        condition: Boolean,
        ifFalse: (Modifier.() -> Modifier)?,
        ifTrue: Modifier.() -> Modifier
    ): Modifier = if (condition) modifier.ifTrue() else ifFalse?.invoke(modifier) ?: modifier

    @Composable
    fun renderComponent(
        component: BasePaywallComponent,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        skuMenus: List<SkuMenu>,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        attributes: Map<String, Map<String, Any>>?,
        fonts: Map<String, CustomFont>?,
        paywallPlayerManager: VideoPaywallPlayer,
        onUserAction: (UserAction, NamiSKU?, String?, String?, String?) -> Unit
    ) {
        val resolved = UiUtils.mergeConditionAttributes(component, sku, launchContext, initialState, skuMenus, null, skus)
        if (resolved.hidden == true) return
        val modifier = UiUtils.applyComponentModifier(Modifier, false, resolved, sku, skus, null, initialState, launchContext, attributes, skuMenus)
        fun expand(text: String) = text.expandTemplate(sku, skus, null, initialState, launchContext, attributes, skuMenus = skuMenus)

        @Composable
        fun children(components: List<BasePaywallComponent>?, direction: Orientation?, spacing: Int?, modifier: Modifier, sku: NamiSKU?) =
            renderContainer(components, direction, spacing, resolved, modifier) {
                renderComponent(it, sku, skus, skuMenus, initialState, launchContext, attributes, fonts, paywallPlayerManager, onUserAction)
            }

        when (resolved) {
            is TextComponent -> Text(
                text = expand(resolved.text),
                modifier = modifier,
                color = resolved.fontColor?.let { parseRgbColor(expand(it)) } ?: Color.Unspecified,
                fontSize = UiUtils.toDpFromDouble(resolved.fontSize)?.value?.sp ?: 14.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Companion.run {
                    listOf(Left, Right, Center)[ContentAlignmentMapper.toTextAlign(resolved.alignment) - 1]
                }
            )

            is ButtonComponent -> {
                val selected = remember { mutableStateOf<BasePaywallComponent?>(null) }
                val disabled = remember { mutableStateOf(false) }
                children(
                    resolved.components, resolved.direction ?: Orientation.HORIZONTAL, resolved.spacing,
                    modifier.clickable(onClick = ButtonTapHandler(null, selected, resolved, onUserAction, resolved, sku, sku?.id, disabled)),
                    sku
                )
            }

            is ImageComponent -> AsyncImage(
                model = resolved.url?.let(::expand),
                contentDescription = resolved.url?.let(::expand),
                modifier = modifier,
                contentScale = ImageFitMapper.toContentScale(resolved.imageCropping)
            )

            is VideoComponent -> com.mirivan.paywall.component.components.VideoComponent(
                resolved, false, sku, null, skus, attributes, initialState, launchContext, fonts, paywallPlayerManager, skuMenus
            )

            is SegmentPickerComponent -> Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val selectedIndex = remember { mutableStateOf(0) }
                resolved.components.orEmpty().forEachIndexed { index, item ->
                    val active = item.id == initialState?.currentGroupId
                    Text(
                        text = expand(item.text),
                        color = (if (active) item.activeFontColor else item.inactiveFontColor)?.let { parseRgbColor(expand(it)) } ?: Color.Unspecified,
                        modifier = Modifier
                            .semantics { this.selected = active }
                            .clickable { SegmentItemClickHandler(index, onUserAction, resolved, sku, item, selectedIndex)(item.id) }
                    )
                }
            }

            // One set of the container's components for each SKU of the current group.
            is ProductContainerComponent -> renderContainer(skus, resolved.direction, resolved.spacing, resolved, modifier) { productSku ->
                children(resolved.productBaseComponents ?: resolved.components, Orientation.VERTICAL, null, Modifier, productSku)
            }

            is ContainerComponent -> children(resolved.components, resolved.direction, resolved.spacing, modifier, sku)
            is StackComponent -> Box(modifier) {
                resolved.components.orEmpty().forEach {
                    renderComponent(it, sku, skus, skuMenus, initialState, launchContext, attributes, fonts, paywallPlayerManager, onUserAction)
                }
            }

            is SpacerComponent -> Spacer(modifier)
            // Other types have no renderer on this screen.
            else -> Unit
        }
    }

    /** The items in a row (horizontal) or a column, spaced and aligned as the container says. */
    @Composable
    fun <T> renderContainer(
        items: List<T>?,
        direction: Orientation?,
        spacing: Int?,
        container: BasePaywallComponent,
        modifier: Modifier,
        content: @Composable (T) -> Unit
    ) {
        val gap = Arrangement.spacedBy((spacing ?: 0).dp)
        if (direction == Orientation.HORIZONTAL) {
            Row(modifier, horizontalArrangement = gap,
                verticalAlignment = ContentAlignmentMapper.toVerticalAlignment(container.verticalAlignment ?: container.alignment)) {
                items.orEmpty().forEach { content(it) }
            }
        } else {
            Column(modifier, verticalArrangement = gap,
                horizontalAlignment = ContentAlignmentMapper.toHorizontalAlignment(container.horizontalAlignment ?: container.alignment, false)) {
                items.orEmpty().forEach { content(it) }
            }
        }
    }
}

/**
 * The modifier passed through the modifier function that block gives, when the condition holds:
 * a background class, whose composable invoke is called as a member (the compiler gives such a
 * supertype no bridge to call it through), or a function lowered by hand to take the composer.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun Modifier.applyIf(condition: Boolean, block: () -> Any): Modifier {
    if (!condition) return this
    return when (val modifier = block()) {
        is ColorBackgroundModifier -> modifier(this)
        is GradientBackgroundModifier -> modifier(this)
        is BrushBackgroundModifier -> modifier(this)
        else -> (modifier as Function3<Modifier, Composer, Int, Modifier>).invoke(this, currentComposer, 0)
    }
}
