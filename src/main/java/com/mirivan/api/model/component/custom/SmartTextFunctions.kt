package com.mirivan.api.model.component.custom

import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext

/*
 * The smart-text functions of SmartTextKt as plain functions, in the forms that the paywall's
 * components and the condition evaluator call them.
 */

/** The text with its placeholders filled ([expandTemplate]). */
internal fun resolveTemplateValue(
    text: String,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    attributes: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    skuVariables: Map<String, Map<String, Any?>>?,
    slide: Map<String, Any?>?,
    skuMenus: List<SkuMenu>?
): String = text.expandTemplate(sku, skus, attributes, state, context, skuVariables, slide, skuMenus)

/** The value that the text names, or the text filled in ([String.resolveTemplateValue]). */
internal fun resolveTemplateValue(
    text: String,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    state: InitialState?,
    launchContext: PaywallLaunchContext?,
    nestedVariables: Map<String, Any?>?,
    attributes: Map<String, Any?>?
): Any? = text.resolveTemplateValue(sku, skus, attributes, state, launchContext, slide = variables, nestedVariables = nestedVariables)

/** The value that the text names, such as a responsive grid's loop source. */
internal fun resolveTemplateValue(
    string: String,
    currentSku: NamiSKU?,
    availableSkus: List<NamiSKU>,
    variableState: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    customData: Map<String, Map<String, Any?>>?
): Any? = string.resolveTemplateValue(currentSku, availableSkus, variableState, initialState, launchContext, customData)

/** The value of a variable name, without its braces ([String.resolveVariable]). */
internal fun resolveVariable(
    name: String,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    attributes: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    skuVariables: Map<String, Map<String, Any?>>? = null,
    slide: Map<String, Any?>? = null,
    skuMenus: List<SkuMenu>? = null,
    optionSelectedAttributes: Map<String, Any?>? = null
): Any? = name.resolveVariable(sku, skus, attributes, state, context, skuVariables, slide, skuMenus, optionSelectedAttributes)

/** Whether a loop item passes the conditions, its values read as nested variables. */
fun evaluateConditions(
    conditions: List<LoopSourceConditions?>,
    currentSku: NamiSKU?,
    availableSkus: List<NamiSKU>,
    variableState: Map<String, Any?>?,
    initialState: InitialState?,
    launchContext: PaywallLaunchContext?,
    loopItem: Map<String, Any?>?
): Boolean = evaluateConditions(conditions, currentSku, availableSkus, variableState, initialState, launchContext, nestedVariables = loopItem)
