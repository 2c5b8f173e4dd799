/*
 * Resolves what a paywall component looks like before it is drawn. mergeConditionAttributes folds
 * every holding condition's attributes onto the component, and the resolveConditionalComponents
 * overloads do the same for lists while dropping whatever ends up hidden. Size, margin, move,
 * border, fill and padding each come from a modifier class in this package, fed by numbers that
 * resolveDoubleValue reads either directly or from smart text. applyComponentModifier chains these
 * in a fixed order. The top-level functions after the object forward into UiUtils, giving the same
 * operations the names, receivers and argument orders that their callers use.
 */
package com.mirivan.paywall.component.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mirivan.api.model.component.BasePaywallComponent
import com.mirivan.api.model.component.SegmentPickerItemComponent
import com.mirivan.api.model.component.custom.Corner
import com.mirivan.api.model.component.custom.PaywallAction
import com.mirivan.api.model.component.custom.UserAction
import com.mirivan.api.model.component.custom.evaluateAssertion
import com.mirivan.api.model.component.custom.evaluateAssertions
import com.mirivan.api.model.component.custom.resolveTemplateValue
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * Helpers of the component renderer: conditional attributes, a component's margin, size, fill,
 * border, shadow and padding (each through its modifier in this folder), and its tap actions.
 * The Boolean that each takes after the modifier is the screen's leanback flag.
 */
internal object UiUtils {

    /**
     * The component with the attributes of each of its conditions that holds written over it (a
     * copy; the template's component stays as it is). A condition holds when all of its
     * assertions hold, or any of its orAssertions.
     */
    fun mergeConditionAttributes(
        component: BasePaywallComponent,
        sku: NamiSKU?,
        launchContext: PaywallLaunchContext?,
        initialState: InitialState?,
        skuMenus: List<SkuMenu>,
        customData: Map<String, Any?>?,
        skus: List<NamiSKU>,
        extraFlags: Map<String, Any?>? = null
    ): BasePaywallComponent {
        // Starts from the template's component, so with no conditions, or none that hold, the very
        // same instance is returned.
        var merged = component
        // Conditions are applied in list order, each on top of the previous result, so where two
        // holding conditions set the same attribute the later one wins. The list is read from the
        // original component, so an overwrite cannot add or drop conditions during the pass.
        component.conditionAttributes?.forEach { condition ->
            val attributes = condition.attributes ?: return@forEach
            // A condition without attributes has already been skipped, so its assertions are never
            // evaluated. assertions counts only when present; if it is absent or fails, the
            // orAssertion list is tried, and an absent or empty list there gives false. For
            // example, no assertions and an orAssertion list of a and b, with only b true, still
            // holds.
            val holds = (condition.assertions != null &&
                evaluateAssertions(condition.assertions, sku, skus, customData, initialState, launchContext, skuMenus, null, extraFlags)) ||
                condition.orAssertion.orEmpty().any {
                    // any stops at the first assertion that holds, so the later ones are not
                    // evaluated.
                    it.evaluateAssertion(sku, skus, customData, initialState, launchContext, skuMenus, null, extraFlags)
                }
            // overwrite runs on merged rather than on component, so attributes from earlier
            // holding conditions are kept unless this one sets them again.
            if (holds) merged = merged.overwrite(attributes)
        }
        // The result may be hidden; this function never filters, and callers that draw lists drop
        // hidden components themselves.
        return merged
    }

    /** The components with their conditions applied, less those that end up hidden. */
    fun resolveConditionalComponents(
        components: List<BasePaywallComponent>?,
        skus: List<NamiSKU>,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        skuMenus: List<SkuMenu>,
        sku: NamiSKU? = null,
        customData: Map<String, Any?>? = null,
        extraFlags: Map<String, Any?>? = null
    ): List<BasePaywallComponent> = components.orEmpty()
        .map { mergeConditionAttributes(it, sku, launchContext, initialState, skuMenus, customData, skus, extraFlags) }
        .filter { it.hidden != true }

    /** The one component with its conditions applied. */
    fun resolveConditionalComponents(
        component: BasePaywallComponent,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        skuMenus: List<SkuMenu>
    ): BasePaywallComponent = mergeConditionAttributes(component, sku, launchContext, initialState, skuMenus, customData, skus)

    /**
     * Gives the same result as the list overload of resolveConditionalComponents, taking its
     * arguments in this order: hidden components are dropped and a null list gives an empty one.
     */
    fun resolveConditionalComponentList(
        components: List<BasePaywallComponent>?,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        skuMenus: List<SkuMenu>
    ): List<BasePaywallComponent> = resolveConditionalComponents(components, skus, initialState, launchContext, skuMenus, sku, customData)

    /** A header or footer child: one that grows takes the row's free width. */
    @Composable
    fun wrapHorizontalChild(
        scope: RowScope,
        component: BasePaywallComponent,
        components: List<BasePaywallComponent>,
        content: @Composable BoxScope.() -> Unit
    ) {
        // weight is reachable only inside RowScope, hence the with block. A growing child shares
        // the row's leftover width with the other growing children in proportion to their weights,
        // all 1 here. For example, in a 300dp row holding a fixed 100dp child and two growing
        // ones, each growing child gets 100dp.
        val modifier = with(scope) { if (component.grow == true) Modifier.weight(1f) else Modifier }
        // The weight goes on a wrapping Box, so the child's own modifier chain stays as it is and
        // sizes itself inside the space the Box is given.
        Box(modifier, content = content)
    }

    /** A column's child: one that grows takes the column's free height. */
    @Composable
    fun wrapVerticalChild(
        scope: ColumnScope,
        component: BasePaywallComponent,
        content: @Composable BoxScope.() -> Unit
    ) {
        // Works as for rows, but along the height: growing children split the column's leftover
        // height equally.
        val modifier = with(scope) { if (component.grow == true) Modifier.weight(1f) else Modifier }
        // Wrapping keeps the weight, which only a ColumnScope child may carry, off the child's own
        // modifiers.
        Box(modifier, content = content)
    }

    /** Sends the tap's action (onTap, else actionTap with no parameters) to the action handler. */
    fun invokeAction(
        onUserAction: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
        onTap: UserAction?,
        actionTap: PaywallAction? = null,
        sku: NamiSKU?,
        viewId: String? = null,
        label: String? = null,
        value: String? = null
    ) {
        // onTap takes precedence. A bare PaywallAction is wrapped as a UserAction with a null
        // second value. With neither, the function returns before the handler is called, so the
        // handler never sees a null action.
        val action = onTap ?: actionTap?.let { UserAction(it, null) } ?: return
        // The SKU, view id, label and value are passed through unchanged, nulls included.
        onUserAction(action, sku, viewId, label, value)
    }

    /** Whether a size is a percentage, such as "50%". */
    @JvmStatic
    fun isPercentString(value: Any?): Boolean = value is String && value.trim().matches(Regex("\\d+(\\.\\d+)?%"))

    /** Whether the picker's height is left to its items: none is given, or "fitContent". */
    fun shouldUseIntrinsicHeight(component: BasePaywallComponent): Boolean =
        component.height == null || component.height == "fitContent"

    /** A number of dp, or a number given as text; anything else (a percentage, "fitContent") is null. */
    fun toDpFromDouble(value: Any?, isLarge: Boolean = false): Dp? = when (value) {
        is Number -> value.toDouble().dp
        is String -> value.trim().toDoubleOrNull()?.dp
        else -> null
    }

    /** A size in dp. */
    fun toDpFromDouble(number: Double, coerceMaxValue: Boolean): Dp = number.dp

    /** A font size, which may be given as smart text; unspecified when it resolves to no number. */
    fun toSp(
        value: Any?,
        isActive: Boolean,
        sku: NamiSKU?,
        customData: Map<String, Any?>?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        customValues: Map<String, Any?>?,
        skuMenus: List<SkuMenu>
    ): TextUnit = resolveDoubleValue(value, sku, emptyList(), customData, null, launchContext, componentStates, customValues, skuMenus)
        ?.sp ?: TextUnit.Unspecified

    /** A number that may be given as a smart-text template. */
    fun resolveDoubleValue(
        value: Any?,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        customFonts: Map<String, Any?>?,
        skuMenus: List<SkuMenu>,
        nestedVariables: Map<String, Any?>? = null
    ): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.resolveTemplateValue(sku, skus, customData, initialState, launchContext, componentStates, customFonts, skuMenus, nestedVariables)
            ?.toString()?.toDoubleOrNull()
        else -> null
    }

    /** The component's margin, each side given or else defaultMargin. */
    fun setMargin(
        modifier: Modifier,
        selected: Boolean,
        component: BasePaywallComponent,
        defaultMargin: Dp,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        customValues: Map<String, Any?>?,
        skuMenus: List<SkuMenu>
    ): Modifier {
        // A side resolves to a number through smart text and then to dp, where no number gives
        // 0dp. takeIf tests the raw value, not the number, so only an absent side falls back to
        // defaultMargin. For example, a leftMargin of 12 gives 12dp, null gives defaultMargin, and
        // text that resolves to no number gives 0dp.
        fun side(value: Any?) = resolveDoubleValue(value, sku, skus, customData, initialState, launchContext, componentStates, customValues, skuMenus)
            .toDpFromDouble(selected).takeIf { value != null } ?: defaultMargin
        // start and end follow the layout direction, so in a right-to-left layout leftMargin ends
        // up on the right.
        return modifier.padding(
            start = side(component.leftMargin),
            top = side(component.topMargin),
            end = side(component.rightMargin),
            bottom = side(component.bottomMargin)
        )
    }

    /** The component's size: width, height, their limits and growth (ComposedSizeModifier). */
    @Composable
    fun setSize(modifier: Modifier, selected: Boolean, component: BasePaywallComponent, allowGrowWidth: Boolean = false): Modifier =
        ComposedSizeModifier(component, allowGrowWidth, false, 1f, selected, false, selected)(modifier)

    /** The component's padding, widened by its border (ComponentPaddingModifier). */
    @Composable
    fun setPadding(modifier: Modifier, focused: Boolean, component: BasePaywallComponent): Modifier =
        ComponentPaddingModifier(component, null, emptyList(), null, null, null, null, null, emptyList(), focused)(modifier)

    /** [setPadding] with the padding's smart text resolved. */
    @Composable
    fun setPaddingOverride(
        modifier: Modifier,
        selected: Boolean,
        component: BasePaywallComponent,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        customValues: Map<String, Any?>?,
        skuMenus: List<SkuMenu>
    ): Modifier = ComponentPaddingModifier(component, sku, skus, customData, initialState, launchContext, componentStates,
        customValues, skuMenus, selected)(modifier)

    /** The component's fill, a colour or gradient, inside its rounded corners (FillColorModifier). */
    fun setFillColor(
        modifier: Modifier,
        selected: Boolean,
        component: BasePaywallComponent,
        sku: NamiSKU? = null,
        skus: List<NamiSKU> = emptyList(),
        customData: Map<String, Any?>? = null,
        initialState: InitialState? = null,
        launchContext: PaywallLaunchContext? = null,
        componentStates: Map<String, Map<String, Any?>>? = null,
        customValues: Map<String, Any?>? = null,
        skuMenus: List<SkuMenu> = emptyList(),
        fillColor: String? = component.fillColor
    ): Modifier = FillColorModifier(fillColor, sku, skus, customData, initialState, launchContext, componentStates, customValues,
        skuMenus, null, component.roundBorders.toRoundedCornerShape(
            resolveDoubleValue(component.borderRadius, sku, skus, customData, initialState, launchContext, componentStates, customValues, skuMenus)
                .toDpFromDouble(selected)
        ))(modifier)

    /** The component's border, its focused one while focused, and the clip to its corners (SetBorderModifier). */
    @Composable
    fun setBorder(
        modifier: Modifier,
        selected: Boolean,
        component: BasePaywallComponent,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        customValues: Map<String, Any?>?,
        skuMenus: List<SkuMenu>,
        focused: Boolean = false
    ): Modifier = SetBorderModifier(component, sku, skus, customData, initialState, launchContext, componentStates, customValues,
        skuMenus, null, selected, focused, modifier)(modifier)

    /** The margin (defaultMargin where none is given), then the decoration, the border. */
    @Composable
    fun applyComponentDecoration(
        modifier: Modifier,
        selected: Boolean,
        component: BasePaywallComponent,
        defaultMargin: Dp,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        customValues: Map<String, Any?>?,
        skuMenus: List<SkuMenu>
    ): Modifier = setBorder(
        setMargin(modifier, selected, component, defaultMargin, sku, skus, customData, initialState, launchContext, componentStates, customValues, skuMenus),
        selected, component, sku, skus, customData, initialState, launchContext, componentStates, customValues, skuMenus
    )

    /** [setSize]; an expanded component may grow to the width it is given. */
    @Composable
    fun applyComponentSizing(modifier: Modifier, selected: Boolean, component: BasePaywallComponent, isExpanded: Boolean = false): Modifier =
        setSize(modifier, selected, component, isExpanded)

    /** The component's background, its fill. */
    fun applyComponentBackground(
        modifier: Modifier,
        selected: Boolean,
        component: BasePaywallComponent,
        sku: NamiSKU?,
        skus: List<NamiSKU>,
        customData: Map<String, Any?>?,
        initialState: InitialState?,
        launchContext: PaywallLaunchContext?,
        componentStates: Map<String, Map<String, Any?>>?,
        customValues: Map<String, Any?>?,
        skuMenus: List<SkuMenu>
    ): Modifier = setFillColor(modifier, selected, component, sku, skus, customData, initialState, launchContext, componentStates, customValues, skuMenus)

    /** The component's margin, move, size, border, fill and padding, in that order. */
    @Composable
    fun applyComponentModifier(
        modifier: Modifier,
        focused: Boolean,
        component: BasePaywallComponent,
        sku: NamiSKU? = null,
        skus: List<NamiSKU> = emptyList(),
        customData: Map<String, Any?>? = null,
        initialState: InitialState? = null,
        launchContext: PaywallLaunchContext? = null,
        componentStates: Map<String, Map<String, Any?>>? = null,
        skuMenus: List<SkuMenu> = emptyList()
    ): Modifier {
        // Margin and move come first so they wrap everything after them: the margin sits outside
        // the component's size, border and fill. Each unset side defaults to 0dp, and no
        // customValues are resolved at this level.
        val placed = setMargin(modifier, focused, component, 0.dp, sku, skus, customData, initialState, launchContext, componentStates, null, skuMenus)
            .setMoveXAndMoveY(focused, component, 0.dp, sku, skus, customData, initialState, launchContext, componentStates, null, skuMenus)
        // Size is applied before the border, so the border is drawn within the component's own
        // size rather than around its margin.
        val bordered = setBorder(setSize(placed, focused, component), focused, component, sku, skus, customData, initialState,
            launchContext, componentStates, null, skuMenus)
        // Fill follows the border and padding comes last, so the padding insets the content while
        // the fill still spans the padded area. setPadding is given no SKU or context values here,
        // so its smart text is not resolved.
        return setPadding(setFillColor(bordered, focused, component, sku, skus, customData, initialState, launchContext, componentStates, null, skuMenus),
            focused, component)
    }
}

/** The CSS colour parser's functions (CssColorParser.kt), under the name their callers give it. */
internal object CssColorParser {
    /**
     * Each forward names the package function in full, because an unqualified call inside this
     * object would resolve to the object's own member of the same name and call itself. background
     * is turned into text first, so a non-string is parsed by its toString form and null stays
     * null.
     */
    fun parseBackground(background: Any?): Any = com.mirivan.paywall.component.utils.parseBackground(background?.toString())
    fun parseTextShadow(shadow: String): ShadowData? = com.mirivan.paywall.component.utils.parseTextShadow(shadow)
    fun parseColorOrDefault(color: String?): Color = com.mirivan.paywall.component.utils.parseColorOrDefault(color)
}

/** A colour that smart text gave, of whatever type. */
internal fun parseColorOrDefault(color: Any?): Color = parseColorOrDefault(color?.toString())

/**
 * Exposes the shadow's x, y and blur under the offset and radius names that shadow callers read;
 * each value is returned as stored.
 */
internal val ShadowData.offsetX: Int get() = x
internal val ShadowData.offsetY: Int get() = y
internal val ShadowData.blurRadius: Int get() = blur

/**
 * A missing number is 0dp and any other is taken as dp as it stands: 12.5 gives 12.5dp, and null
 * gives 0dp.
 */
internal fun Double?.toDpFromDouble(coerceMaxValue: Boolean): Dp = (this ?: 0.0).dp

/** The rounded shape with the radius on the corners listed, or on all of them when none are. */
internal fun List<Corner>?.toRoundedCornerShape(radius: Dp): RoundedCornerShape {
    // A null list rounds every corner, while a non-null list rounds only the corners it contains,
    // so an empty list gives square corners throughout. For example, a list holding only
    // UPPER_LEFT with a radius of 8dp gives 8, 0, 0 and 0.
    fun corner(corner: Corner) = if (this == null || corner in this) radius else 0.dp
    // RoundedCornerShape takes top-start, top-end, bottom-end and bottom-start, so the left
    // corners follow the layout's start side and swap over in right-to-left layouts.
    return RoundedCornerShape(corner(Corner.UPPER_LEFT), corner(Corner.UPPER_RIGHT), corner(Corner.LOWER_RIGHT), corner(Corner.LOWER_LEFT))
}

/**
 * Forwards by position into UiUtils.resolveDoubleValue: variables fills customData,
 * nestedVariables fills componentStates, extraVariables fills the slot named customFonts, and no
 * loop values are given.
 */
internal fun resolveDoubleValue(
    value: Any?,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    nestedVariables: Map<String, Map<String, Any?>>?,
    extraVariables: Map<String, Any?>?,
    items: List<SkuMenu>
): Double? = UiUtils.resolveDoubleValue(value, sku, skus, variables, initialState, launchContext, nestedVariables, extraVariables, items)

/**
 * Receiver form: the value itself is what gets resolved, and userVariables fills the
 * nestedVariables slot, so loop values can take part here.
 */
internal fun Any?.resolveDoubleValue(
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    nestedVariables: Map<String, Map<String, Any?>>?,
    extras: Map<String, Any?>?,
    items: List<SkuMenu>,
    userVariables: Map<String, Any?>?
): Double? = UiUtils.resolveDoubleValue(this, sku, skus, variables, initialState, launchContext, nestedVariables, extras, items, userVariables)

/** A padding in dp, which may be given as smart text. */
internal fun resolvePaddingValue(
    value: Any?,
    async: Boolean,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    nestedVariables: Map<String, Map<String, Any?>>?,
    extraVariables: Map<String, Any?>?,
    items: List<SkuMenu>
): Dp = resolveDoubleValue(value, sku, skus, variables, initialState, launchContext, nestedVariables, extraVariables, items).toDpFromDouble(async)

/** A move in dp: a number, or a percentage of size. */
internal fun resolveMoveValueDp(value: Any?, fractional: Boolean, size: Float): Dp = when {
    // A plain number is already dp whatever the size, so 12 gives 12dp on any screen.
    value is Number -> value.toDouble().dp
    // The percent sign is dropped after trimming and the rest is scaled by size: "25%" of 400
    // gives 100dp, and "12.5%" of 800 also gives 100dp. Any other value, even numeric text such as
    // "10", gives 0dp. Negative percentages also give 0dp, because the pattern does not accept
    // them.
    UiUtils.isPercentString(value) -> (size * (value as String).trim().dropLast(1).toFloat() / 100).dp
    else -> 0.dp
}

/**
 * The JVM name keeps this function apart from the extension below; otherwise both would share the
 * signature of a static isPercentString taking one Object in the same file class.
 */
@JvmName("isPercentStringOf")
internal fun isPercentString(value: Any?): Boolean = UiUtils.isPercentString(value)

/**
 * Receiver form; a null receiver is not a percentage.
 */
internal fun Any?.isPercentString(): Boolean = UiUtils.isPercentString(this)

/** A spacing in dp. */
internal fun Int?.toSp(isTV: Boolean): Dp = (this ?: 0).dp

/**
 * A null spacing gives 0dp; 12 gives 12dp.
 */
internal fun resolveSize(spacing: Int?, loading: Boolean): Dp = spacing.toSp(loading)

/**
 * Receiver form of the merge, reordered into the argument order of UiUtils. Hidden results are
 * returned, not dropped.
 */
internal fun BasePaywallComponent.componentMergeConditionAttributes(
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    skuMenus: List<SkuMenu>
): BasePaywallComponent = UiUtils.mergeConditionAttributes(this, sku, launchContext, initialState, skuMenus, customData, skus)

/**
 * optionSelectedAttributes becomes the extra flags that assertions are evaluated with.
 */
internal fun mergeConditionAttributes(
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    skuMenus: List<SkuMenu>,
    customDataPoints: Map<String, Any?>? = null,
    optionSelectedAttributes: Map<String, Any?>? = null
): BasePaywallComponent = UiUtils.mergeConditionAttributes(component, sku, launchContext, initialState, skuMenus, customData, skus, optionSelectedAttributes)

/**
 * Maps each component through the single merge. Unlike resolveConditionalComponents, it keeps
 * hidden components and their order, so callers have to test hidden themselves.
 */
internal fun mergeConditionAttributes(
    components: List<BasePaywallComponent>,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    skuMenus: List<SkuMenu>,
    customDataPoints: Map<String, Any?>? = null,
    optionSelectedAttributes: Map<String, Any?>? = null
): List<BasePaywallComponent> = components.map {
    // Each element goes through the overload above with the same arguments.
    mergeConditionAttributes(it, sku, skus, customData, initialState, launchContext, skuMenus, customDataPoints, optionSelectedAttributes)
}

/**
 * A null receiver gives an empty list; hidden components are dropped and the rest keep their
 * order.
 */
internal fun List<BasePaywallComponent>?.resolveConditionalComponents(
    currentSku: NamiSKU?,
    availableSkus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    skuMenus: List<SkuMenu>,
    extraFlags: Map<String, Any?>? = null
): List<BasePaywallComponent> =
    UiUtils.resolveConditionalComponents(this, availableSkus, initialState, launchContext, skuMenus, currentSku, variables, extraFlags)

/**
 * Adapts a content lambda without a receiver to the BoxScope one that UiUtils expects.
 */
@Composable
internal fun RowScope.wrapHorizontalChild(component: BasePaywallComponent, components: List<BasePaywallComponent>, content: @Composable () -> Unit) =
    UiUtils.wrapHorizontalChild(this, component, components) { content() }

/**
 * The same row wrapper under a capitalised name, with identical behaviour.
 */
@Composable
internal fun RowScope.HorizontalChildWrapper(component: BasePaywallComponent, components: List<BasePaywallComponent>, content: @Composable () -> Unit) =
    wrapHorizontalChild(component, components, content)

/**
 * Column counterpart of the row wrapper; only the component's grow flag decides the weight.
 */
@Composable
internal fun ColumnScope.wrapVerticalChild(
    component: BasePaywallComponent,
    components: List<BasePaywallComponent>,
    fillHeight: Boolean = false,
    fillWidth: Boolean = false,
    content: @Composable () -> Unit
) = UiUtils.wrapVerticalChild(this, component) { content() }

/**
 * Capitalised alias of the column wrapper.
 */
@Composable
internal fun ColumnScope.VerticalChildWrapper(
    component: BasePaywallComponent,
    components: List<BasePaywallComponent>,
    fillHeight: Boolean = false,
    fillWidth: Boolean = false,
    content: @Composable () -> Unit
) = wrapVerticalChild(component, components, fillHeight, fillWidth, content)

/**
 * The JVM name is needed because this function and the Modifier extension below would otherwise
 * share the JVM signature setMargin(Modifier, boolean, ...).
 */
@JvmName("setMarginOf")
internal fun setMargin(
    modifier: Modifier,
    selected: Boolean,
    component: BasePaywallComponent,
    defaultMargin: Dp,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any?>>?,
    customValues: Map<String, Any?>?,
    skuMenus: List<SkuMenu>
): Modifier = UiUtils.setMargin(modifier, selected, component, defaultMargin, sku, skus, customData, initialState, launchContext,
    componentStates, customValues, skuMenus)

/**
 * Receiver form of the margin, with the same rule that only absent sides fall back to
 * defaultMargin.
 */
internal fun Modifier.setMargin(
    selected: Boolean,
    component: BasePaywallComponent,
    defaultMargin: Dp,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any?>>?,
    customValues: Map<String, Any?>?,
    skuMenus: List<SkuMenu>
): Modifier = UiUtils.setMargin(this, selected, component, defaultMargin, sku, skus, customData, initialState, launchContext,
    componentStates, customValues, skuMenus)

/**
 * Padding resolved without SKU, states or context values, as in UiUtils.setPadding.
 */
@Composable
internal fun setPadding(
    modifier: Modifier,
    focused: Boolean,
    component: BasePaywallComponent,
    scrollable: Boolean = false,
    scrollableColumnEnabled: Boolean = false,
    fillWidth: Boolean = false,
    fillHeight: Boolean = false
): Modifier = UiUtils.setPadding(modifier, focused, component)

@Composable
internal fun Modifier.setPadding(focused: Boolean, component: BasePaywallComponent): Modifier = UiUtils.setPadding(this, focused, component)

/** The shadow that dropShadow describes (ShadowModifier), with its corners rounded by cornerRadius. */
@Composable
internal fun Modifier.setShadow(dropShadow: String?, cornerRadius: Dp): Modifier = ShadowModifier(dropShadow, cornerRadius.value)(this)

/** Room for the shadow that dropShadow describes (DropShadowPaddingComposed). */
@Composable
internal fun Modifier.dropShadowPadding(dropShadow: String?): Modifier = DropShadowPaddingComposed(dropShadow)(this)

/** The component's corner radius, which its shadow follows. */
internal fun calculateGlobalOffset(
    selected: Boolean,
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any>?>?,
    skuMenus: List<SkuMenu>
): Dp = @Suppress("UNCHECKED_CAST") resolveDoubleValue(component.borderRadius, sku, skus, customData, initialState, launchContext,
    componentStates as Map<String, Map<String, Any?>>?, null, skuMenus).toDpFromDouble(selected)

/** The component's move across (MoveXOffsetModifier) and down (MoveYOffsetModifier); a percentage is of the screen. */
@Composable
internal fun Modifier.setMoveXAndMoveY(
    selected: Boolean,
    component: BasePaywallComponent,
    defaultMove: Dp,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, *>?,
    customValues: Map<String, Any?>?,
    skuMenus: List<SkuMenu>
): Modifier {
    // Reading LocalConfiguration ties this modifier to the configuration, so it is rebuilt when
    // the screen size changes, for example on rotation.
    val screen = LocalConfiguration.current
    // The screen width goes to the horizontal move and the height to the vertical one, so a
    // percentage is of the matching screen axis. The horizontal move is added to the chain first
    // and the vertical one after it.
    return MoveYOffsetModifier(component, selected, screen.screenHeightDp.toFloat())(
        MoveXOffsetModifier(component, selected, screen.screenWidthDp.toFloat())(this)
    )
}

/**
 * Reorders into UiUtils.setBorder: isFocused becomes focused, and no customValues are given.
 */
@Composable
internal fun Modifier.setBorder(
    selected: Boolean,
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any>?>?,
    isFocused: Boolean,
    skuMenus: List<SkuMenu>
): Modifier = @Suppress("UNCHECKED_CAST") UiUtils.setBorder(this, selected, component, sku, skus, customData, initialState, launchContext,
    componentStates as Map<String, Map<String, Any?>>?, null, skuMenus, isFocused)

/** The fill, the focused one while focused. */
internal fun Modifier.setBackground(
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any>?>?,
    isFocused: Boolean,
    skuMenus: List<SkuMenu>
): Modifier = @Suppress("UNCHECKED_CAST") UiUtils.setFillColor(this, false, component, sku, skus, customData, initialState, launchContext,
    componentStates as Map<String, Map<String, Any?>>?, null, skuMenus,
    component.focusedFillColor.takeIf { isFocused } ?: component.fillColor)

/**
 * Size depends only on the component and the flag; width growth stays at setSize's default, off.
 */
@Composable
internal fun Modifier.setDimensions(
    selected: Boolean,
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any>?>?,
    skuMenus: List<SkuMenu>
): Modifier = UiUtils.setSize(this, selected, component)

/** The component's style, its fill. */
internal fun Modifier.applyComponentStyle(
    selected: Boolean,
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any?>>?,
    skuMenus: List<SkuMenu>
): Modifier = UiUtils.applyComponentBackground(this, selected, component, sku, skus, customData, initialState, launchContext, componentStates, null, skuMenus)

/** The component's decoration, its border. */
@Composable
internal fun Modifier.applyComponentDecoration(
    component: BasePaywallComponent,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    customData: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    componentStates: Map<String, Map<String, Any?>>?,
    skuMenus: List<SkuMenu>
): Modifier = UiUtils.setBorder(this, false, component, sku, skus, customData, initialState, launchContext, componentStates, null, skuMenus)

/** The component's size. */
@Composable
internal fun Modifier.applyComponentModifiers(selected: Boolean, component: BasePaywallComponent): Modifier = UiUtils.setSize(this, selected, component)

/**
 * Forwards to setSize with width growth off.
 */
@Composable
internal fun applySizeModifier(
    modifier: Modifier,
    loading: Boolean,
    component: BasePaywallComponent,
    clipContent: Boolean,
    hugContent: Boolean,
    parentHorizontalCentered: Boolean,
    parentVerticalCentered: Boolean
): Modifier = UiUtils.setSize(modifier, loading, component)

/**
 * Forwards by position into UiUtils.setBorder: variables fills customData, customData fills
 * componentStates and componentStates fills customValues. The focused flag stays at its default,
 * false.
 */
@Composable
internal fun Modifier.applyBorderModifiers(
    loading: Boolean,
    component: BasePaywallComponent,
    sku: NamiSKU?,
    availableSkus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    customData: Map<String, Map<String, Any?>>?,
    componentStates: Map<String, Any?>?,
    skipOpacity: Boolean,
    skuMenus: List<SkuMenu>
): Modifier = UiUtils.setBorder(this, loading, component, sku, availableSkus, variables, initialState, launchContext, customData, componentStates, skuMenus)

/**
 * Uses the same positional mapping as applyBorderModifiers, with the selected flag fixed to false
 * and the component's own fillColor used.
 */
internal fun Modifier.setFillColor(
    component: BasePaywallComponent,
    sku: NamiSKU?,
    availableSkus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    customData: Map<String, Map<String, Any?>>?,
    componentStates: Map<String, Any?>?,
    skipOpacity: Boolean,
    skuMenus: List<SkuMenu>
): Modifier = UiUtils.setFillColor(this, false, component, sku, availableSkus, variables, initialState, launchContext, customData, componentStates, skuMenus)

/** A segment picker item's border and corners, its active ones when active (SegmentItemBorderModifier). */
@Composable
internal fun Modifier.segmentItemStyle(
    component: SegmentPickerItemComponent,
    initialState: InitialState?,
    sku: NamiSKU?,
    launchContext: PaywallLaunchContext?,
    skus: List<NamiSKU>,
    skuMenus: List<SkuMenu>,
    variables: Map<String, Any?>?,
    nestedVariables: Map<String, Map<String, Any?>>?,
    extraVariables: Map<String, Any?>?,
    selected: Boolean,
    active: Boolean
): Modifier = SegmentItemBorderModifier(this, component, initialState, sku, launchContext, skus, skuMenus, variables, nestedVariables,
    extraVariables, selected, active)(this)

/** A segment picker item's fill, its active one when active (SegmentItemFillColorModifier). */
@Composable
internal fun Modifier.segmentItemActiveState(
    component: SegmentPickerItemComponent,
    active: Boolean,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    nestedVariables: Map<String, Map<String, Any?>>?,
    extraVariables: Map<String, Any?>?,
    skuMenus: List<SkuMenu>
): Modifier = SegmentItemFillColorModifier(component, active, sku, skus, variables, initialState, launchContext, nestedVariables,
    extraVariables, skuMenus)(this)

/** Sends the tap's action, if any, to the handler. */
internal fun invokeAction(
    handler: (UserAction, NamiSKU?, String?, String?, String?) -> Unit,
    action: UserAction?,
    sku: NamiSKU?,
    viewId: String?,
    label: String?
) = UiUtils.invokeAction(handler, action, null, sku, viewId, label)

/**
 * A handler that accepts a null action also works as a handler of non-null ones, since function
 * types take their parameters contravariantly. It can therefore pass straight to invokeAction,
 * which never calls it with null.
 */
internal fun invokeTapAction(
    handler: (UserAction?, NamiSKU?, String?, String?, String?) -> Unit,
    action: UserAction?,
    sku: NamiSKU?,
    viewId: String?,
    label: String?
) = invokeAction(handler, action, sku, viewId, label)
