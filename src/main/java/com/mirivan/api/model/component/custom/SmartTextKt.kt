/*
 * Expands smart-text placeholders of the form ${name.path} in paywall strings and evaluates
 * display assertions against the same data. expandTemplate finds each placeholder, and
 * resolveTemplateValue first resolves any placeholder nested inside a name, then hands the name to
 * resolveVariable. resolveVariable routes on the first dotted segment to SKU values, launch
 * context, slide data, paywall state, customer data, attributes or caller-supplied variables.
 * resolvePropertyPath walks the remaining segments through lists, maps and, by reflection, object
 * properties. evaluateAssertion resolves both an assertion's value and its expected value through
 * this same machinery, then compares them according to the operator.
 */
package com.mirivan.api.model.component.custom

import com.mirivan.Nami
import com.mirivan.api.model.Capability
import com.mirivan.api.model.configHasCapability
import com.mirivan.api.model.paywall.InitialState
import com.mirivan.customer.NamiCustomerManager
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiPaywallManager
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.getValue
import com.mirivan.paywall.model.PaywallLaunchContext
import com.mirivan.store.StoreState
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Matches ${ ... } with optional whitespace inside the braces; group 1 is a word followed by dot
 * segments of up to 99 characters each, and those segments may contain $, { and }, so one
 * placeholder can hold another. Example: "${ sku.price }" matches with group 1 "sku.price".
 */
private const val templateRegex = "\\\$\\{\\s*(\\w+(\\.[a-zA-Z\\d_:\\\$\\{\\}-]{0,99})*?)\\s*\\}"
/**
 * Matches a whole name such as sku.price or sku.price:pad; group 1 is the variable name and the
 * optional group 2, after the colon, is passed to getValue as the padding argument.
 */
private const val skuVariableRegex = "sku\\.([a-zA-Z0-9_]*)(?::([\\w\\.\\_\\-]+))?"

/**
 * Replaces every placeholder in the receiver with its resolved text. A placeholder that resolves
 * to null is left as written in the first pass. If any placeholder remains, for example one
 * produced by a resolved value, a second pass runs with a possibly different SKU. The action is
 * used only to choose that SKU.
 */
internal fun String.expandTemplate(
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    attributes: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    skuVariables: Map<String, Map<String, Any?>>? = null,
    slide: Map<String, Any?>? = null,
    skuMenus: List<SkuMenu>? = null,
    action: PaywallAction? = null,
    nestedVariables: Map<String, Any?>? = null
): String {
    val regex = templateRegex.toRegex()
    var expandedValue = regex.replace(this) {
        // The whole match, including ${ and }, is passed on so that the full-match check in
        // resolveTemplateValue succeeds for it.
        val input = it.groupValues.first()
        val result = input.resolveTemplateValue(
            sku = sku,
            skus = skus,
            attributes = attributes,
            state = state,
            context = context,
            skuVariables = skuVariables,
            slide = slide,
            skuMenus = skuMenus,
            nestedVariables = nestedVariables
        ) ?: return@replace input

        // Non-string results are inserted through toString, so a Boolean true becomes the text
        // "true" and a list becomes its bracketed string form.
        result.toString()
    }

    // perform a second pass if necessary
    if (regex.containsMatchIn(expandedValue)) {
        // The selected product of the current group is looked up by group id; with no state or no
        // selection, currentSkuId is null.
        val groupId = state?.currentGroupId.orEmpty()
        val currentSkuId = state?.selectedProducts.orEmpty()[groupId]
        // For purchase actions the second pass uses the SKU that is currently selected rather than
        // the one passed in; if no SKU has the selected id, targetSku is null.
        val targetSku = if (action in setOf(PaywallAction.NAMI_PURCHASE_SELECTED_SKU, PaywallAction.NAMI_BUY_SKU)) {
            skus.firstOrNull { it.id == currentSkuId }
        } else sku

        // Only the first remaining placeholder is resolved here, as a probe: if it yields null or
        // empty text, the whole result becomes an empty string instead of partly expanded text.
        val firstValue = regex.findAll(expandedValue)
            .map { it.groupValues.first() }
            .firstOrNull()
            ?.resolveTemplateValue(
                sku = targetSku,
                skus = skus,
                attributes = attributes,
                state = state,
                context = context,
                skuVariables = skuVariables,
                slide = slide,
                skuMenus = skuMenus,
                nestedVariables = nestedVariables
            )
            ?.toString()
            .orEmpty()

        if (firstValue.isEmpty()) return ""

        // Unlike the first pass, a placeholder that still resolves to null is replaced with an
        // empty string here, so unresolvable placeholders are removed from the output.
        expandedValue = regex.replace(expandedValue) {
            val input = it.groupValues.first()
            val result = input.resolveTemplateValue(
                sku = targetSku,
                skus = skus,
                attributes = attributes,
                state = state,
                context = context,
                skuVariables = skuVariables,
                slide = slide,
                skuMenus = skuMenus,
                nestedVariables = nestedVariables
            ) ?: return@replace ""

            result.toString()
        }
    }

    return expandedValue
}

/**
 * Returns a typed value when the receiver is exactly one placeholder; otherwise it expands the
 * receiver as a template and returns a String. Inside a placeholder, nested placeholders in the
 * name are expanded first. For example, in ${sku.${state.x}} the inner ${state.x} is resolved and
 * its text becomes part of the outer name.
 */
internal fun String.resolveTemplateValue(
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    attributes: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    skuVariables: Map<String, Map<String, Any?>>? = null,
    slide: Map<String, Any?>? = null,
    skuMenus: List<SkuMenu>? = null,
    nestedVariables: Map<String, Any?>? = null
): Any? {
    // matches requires the whole receiver to be one placeholder; text around a placeholder, as in
    // "Buy ${sku.price}", takes the else branch.
    return if (templateRegex.toRegex().matches(this)) {
        val regex = templateRegex.toRegex()
        // The variable's name inside the braces, with any placeholder nested in it resolved first.
        val expandedValue = regex.replace(regex.matchEntire(this)!!.groupValues[1]) {
            // Nested placeholders that resolve to null keep their original text, so the outer name
            // may still contain ${...} when it is looked up.
            val input = it.groupValues.first()
            val result = input.resolveTemplateValue(
                sku = sku,
                skus = skus,
                attributes = attributes,
                state = state,
                context = context,
                skuVariables = skuVariables,
                slide = slide,
                skuMenus = skuMenus,
                nestedVariables = nestedVariables
            ) ?: return@replace input

            result.toString()
        }

        // The expanded name, without ${ and }, may resolve to a Boolean, List, map value or
        // String, so callers cannot assume text.
        expandedValue.resolveVariable(
            sku = sku,
            skus = skus,
            attributes = attributes,
            state = state,
            context = context,
            skuVariables = skuVariables,
            slide = slide,
            skuMenus = skuMenus,
            nestedVariables = nestedVariables,
        )
    } else {
        // skuVariables and action are passed as null here, so placeholders inside longer text
        // resolve SKU variables without per-SKU overrides and get no purchase-action SKU in a
        // second pass.
        expandTemplate(
            sku = sku,
            skus = skus,
            attributes = attributes,
            state = state,
            context = context,
            skuVariables = null,
            slide = slide,
            skuMenus = skuMenus,
            action = null,
            nestedVariables = nestedVariables
        )
    }
}

/**
 * Resolves a bare placeholder name to a value. Names matching sku.<name>[:pad] go to the SKU
 * lookup, and other names are split on dots and routed by their lowercased first segment. When
 * nothing resolves, including any name that contains a space, the name itself is returned as a
 * String.
 */
internal fun String.resolveVariable(
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    attributes: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    skuVariables: Map<String, Map<String, Any?>>?,
    slide: Map<String, Any?>?,
    skuMenus: List<SkuMenu>?,
    nestedVariables: Map<String, Any?>?
): Any? {
    // no spaces
    if (!this.contains(" ")) {
        if (skuVariableRegex.toRegex().matches(this)) {
            // The SKU's own variable map is consulted only after getValue returns null or an empty
            // string.
            val variables = sku?.variables.orEmpty()
            val matches = skuVariableRegex.toRegex().matchEntire(this)?.destructured
                ?.toList()
                .orEmpty()
            val variableName = matches.getOrElse(index = 0) { "" }
            val padding = matches.getOrElse(index = 1) { "" }
            // Lookup order is getValue, then per-SKU overrides, then the SKU's own variables, then
            // getValue once more.
            val defaultValue = sku?.getValue(sku.name.orEmpty(), variableName, padding, skus)

            when {
                // default value doesn't exist in its expected location
                defaultValue == null || defaultValue == "" -> {
                    // Overrides are keyed by SKU id; with no sku, or no entry for its id, the map
                    // is empty and this step is skipped.
                    val overridesCheck =
                        sku?.id?.let { id -> skuVariables?.get(id) }.orEmpty()

                    // An override string is itself resolved as a template, with overrides and
                    // slide data passed as null for that inner resolution.
                    if (variableName in overridesCheck) {
                        when (val overrideValue = overridesCheck[variableName]) {
                            is String -> {
                                return overrideValue.resolveTemplateValue(
                                    sku = sku,
                                    skus = skus,
                                    attributes = attributes,
                                    state = state,
                                    context = context,
                                    skuVariables = null,
                                    slide = null,
                                    skuMenus = skuMenus,
                                    nestedVariables = nestedVariables
                                )
                            }
                            // other types returns as is
                            else -> return overrideValue
                        }
                    }

                    if (variableName in variables) {
                        // From the SKU's own variables only strings, resolved as templates, and
                        // Booleans are returned; any other type, including numbers, gives null.
                        return when (val skuValue = variables[variableName]) {
                            is String -> {
                                skuValue.resolveTemplateValue(
                                    sku = sku,
                                    skus = skus,
                                    attributes = attributes,
                                    state = state,
                                    context = context,
                                    skuVariables = null,
                                    slide = null,
                                    skuMenus = skuMenus,
                                    nestedVariables = nestedVariables
                                )
                            }
                            is Boolean -> skuValue
                            else -> null
                        }
                    }

                    // When the name is in neither map, the getValue result is returned as is,
                    // which may be null or empty text.
                    val result = sku?.getValue(sku.name.orEmpty(), variableName, padding, skus)
                    return result
                }
                else -> return defaultValue
            }
        } else {
            // Example: "state.groups.0" splits into objectName "state" and path [groups, 0].
            val parts = split(".")

            val objectName = parts.first().lowercase()

            // The path excludes the object name and is what resolvePropertyPath walks.
            val path = parts.toMutableList().also { it.removeFirst() }

            when (objectName) {
                "launch" -> {
                    if (context?.productGroups == null && this == "launch.productGroups") {
                        // if no product groups supplied directly, build them from the state's groups
                        return state?.groups?.map { it.ref } ?: emptyList<String>()
                    }
                    // Other launch names read PaywallLaunchContext properties by reflection; a
                    // null context gives null.
                    return context?.resolvePropertyPath(PaywallLaunchContext::class.java, path)
                }
                "icon" -> {
                    // This will always be the first string in path
                    return path.first()
                }
                "slide" -> return slide?.resolvePropertyPath(Map::class.java, path)
                "state" -> {
                    // Any state name not listed below falls through to the reflective InitialState
                    // lookup at the end of this branch.
                    when (this) {
                        "state.anySkuUnavailable" -> {
                            return Nami.refs.unavailableValue
                        }
                        "state.anySkuHasTrialOffer" -> {
                            // The trial, promo and intro checks consider only SKUs in the launch
                            // context's product groups when those are given, and all skus
                            // otherwise. Flags are compared with == true, so a null flag counts as
                            // not eligible.
                            val trialSku = skus.filterSkusByProductGroups(
                                context,
                                skuMenus
                            ).firstOrNull {
                                // has trial offer
                                it.getValue("", "freeTrialEligible", "", skus) == true
                            }
                            // a promo offer without an intro offer takes precedence over the trial
                            return trialSku != null &&
                                !(trialSku.getValue("", "promoEligible", "", skus) == true &&
                                    trialSku.getValue("", "introEligible", "", skus) == false)
                        }
                        "state.anySkuHasPromoOffer" -> {
                            return skus.filterSkusByProductGroups(
                                context,
                                skuMenus
                            ).any {
                                // has promo offer
                                it.getValue("", "promoEligible", "", skus) == true
                            }
                        }
                        "state.anySkuHasIntroOffer" -> {
                            // Only the first intro-eligible SKU is examined, so a later intro SKU
                            // without a promo does not make this true.
                            val introSku = skus.filterSkusByProductGroups(
                                context,
                                skuMenus
                            ).firstOrNull {
                                // has intro offer
                                it.getValue("", "introEligible", "", skus) == true
                            }
                            // a promo offer takes precedence over the intro offer
                            return introSku != null &&
                                introSku.getValue("", "promoEligible", "", skus) != true
                        }
                        "state.isLoggedIn" -> {
                            return NamiCustomerManager.isLoggedIn()
                        }
                        "state.appSuppliedVideoUrl" -> {
                            // App-supplied video details take precedence; without them, or without
                            // a url, the value is read from InitialState through path
                            // [appSuppliedVideoUrl].
                            return NamiPaywallManager.getAppSuppliedVideoDetails()
                                ?.url
                                ?: state?.resolvePropertyPath(InitialState::class.java, path)
                        }
                        "state.appSuppliedVideoName" -> {
                            return NamiPaywallManager.getAppSuppliedVideoDetails()
                                ?.name
                                ?: state?.resolvePropertyPath(InitialState::class.java, path)
                        }
                        "state.termsAccepted" -> {
                            val termsAccepted = state?.termsAccepted

                            // A Boolean becomes the text "true" or "false", and a List or String
                            // is returned unchanged. Null or any other type falls back to reading
                            // the same property by reflection; for null that lookup yields an
                            // empty string, because resolvePropertyPath maps a null final property
                            // to "".
                            val result = when (termsAccepted) {
                                null -> state?.resolvePropertyPath(InitialState::class.java, path)
                                is Boolean -> termsAccepted.toString()
                                is List<*>, is String -> termsAccepted
                                else -> state?.resolvePropertyPath(InitialState::class.java, path)
                            }

                            return result ?: state?.resolvePropertyPath(InitialState::class.java, path)
                        }
                    }

                    return state?.resolvePropertyPath(InitialState::class.java, path)
                }
                "customer" -> {
                    // customer variables require the paywall personalization capability
                    if (!StoreState.appConfig.configHasCapability(Capability.PAYWALL_PERSONALIZATION)) {
                        NamiLog.warn("This paywall uses \${$this} smart text variable, which not available for use on this paywall because paywall personalization is not included in your account's plan. Contact support@sdk-vendor.example for details.")
                        // Returning null leaves the placeholder unresolved, so the caller keeps or
                        // drops it depending on the expansion pass.
                        return null
                    }

                    // Customer values come from the state's consumer map, walked key by key along
                    // the path.
                    return state?.consumer?.resolvePropertyPath(Map::class.java, path)
                }
                "context" -> {
                    // Names starting with context read the caller-supplied attributes map, not the
                    // PaywallLaunchContext used by launch names.
                    return attributes?.resolvePropertyPath(Map::class.java, path)
                }
            }

            // Otherwise attempt to gather value from variables map
            nestedVariables?.resolvePropertyPath(Map::class.java, path)?.let { return it }
        }
    }

    // default case, return itself
    return this
}

/**
 * Walks path segments from the receiver. A list takes the segment as an index, a map takes it as a
 * key, and any other object takes it as a Kotlin property name read by reflection from clazz. Each
 * step recurses with the rest of the path and the value's runtime class. A bad index, missing key
 * or unknown property gives null. The path must not be empty, since first() throws on an empty
 * list.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T : Any> T.resolvePropertyPath(clazz: Class<T>, variables: List<String>): Any? {
    val property = variables.first()
    val newPath = variables.toMutableList().also { it.removeFirst() }

    return when (this) {
        is List<*> -> {
            // if not a valid int, return null
            val index = property.toIntOrNull() ?: return null

            // out of bounds access
            if (index !in (0 until this.size)) return null

            val value = this[index]

            if (newPath.isEmpty()) {
                // A list element at the end of the path is returned as its toString, so a number
                // becomes text and a null element becomes "null".
                value.toString()
            } else value?.resolvePropertyPath(value.javaClass, newPath)
        }
        // At the top level the property is looked up on the class passed by the caller; deeper
        // steps use the runtime class of the value reached.
        !is Map<*, *> -> {
            val field = clazz.kotlin.memberProperties.firstOrNull { it.name == property } ?: return null

            // Making the property accessible lets private properties be read as well.
            field.isAccessible = true

            val fieldValue = field.get(this)

            if (newPath.isEmpty()) {
                // A null property at the end of the path yields an empty string, unlike the map
                // case, which returns null.
                fieldValue ?: ""
            } else fieldValue?.resolvePropertyPath(fieldValue.javaClass, newPath)
        }
        // map case must come last, since map is technically a field as well
        else -> {
            // For a map, a missing key or a null value yields null at any depth.
            if (newPath.isEmpty()) (this as Map<String, Any?>)[property] else {
                val mapValue = (this as Map<String, Any?>)[property] ?: return null

                mapValue.resolvePropertyPath(mapValue.javaClass, newPath)
            }
        }
    }
}

/**
 * Keeps the receiver's SKUs that appear in any SKU menu whose groupRefId is listed in the launch
 * context's productGroups, preserving the receiver's order. With no productGroups the receiver is
 * returned unchanged. With productGroups but null skuMenus, or no matching menu, the result is
 * empty.
 */
internal fun List<NamiSKU>.filterSkusByProductGroups(
    context: PaywallLaunchContext?,
    skuMenus: List<SkuMenu>?
): List<NamiSKU> {
    val contextProductGroups = context?.productGroups

    return if (contextProductGroups != null) {
        val filteredSkuMenus = skuMenus?.filter {
            contextProductGroups.contains(it.groupRefId)
        } ?: emptyList()

        val filteredSkus = mutableListOf<NamiSKU>()

        filteredSkuMenus.forEach { skuMenu ->
            val skus = skuMenu.skuMap?.values ?: emptyList<NamiSKU>()

            filteredSkus.addAll(skus)
        }

        return filter {
            // Membership uses ==, so it follows NamiSKU's equals.
            filteredSkus.any { filteredSku ->
                filteredSku == it
            }
        }
    } else this
}

/**
 * Searches recursively through list elements, map values and reflectively read properties for a
 * value whose toString equals valueToMatch. A list or map is searched only through its elements
 * and is never compared by its own string form. Null elements and null properties are skipped.
 */
@Suppress("UNCHECKED_CAST")
internal fun Any.containsValueDeep(valueToMatch: String): Boolean {
    return when (this) {
        is List<*> -> this.any { it != null && it.containsValueDeep(valueToMatch = valueToMatch) }
        is Map<*, *> -> this.values.any { it != null && it.containsValueDeep(valueToMatch = valueToMatch) }
        else -> this::class.memberProperties.any {
            // Making each property accessible allows private properties to be read during the
            // search.
            it.isAccessible = true
            val property = it as? KProperty1<Any, *> ?: return@any false
            val fieldValue = property.get(this)
            // Each property is compared by its string form first and then searched inside, so
            // nested objects are matched at any depth.
            fieldValue?.toString() == valueToMatch || (fieldValue != null && fieldValue.containsValueDeep(
                valueToMatch = valueToMatch
            ))
        }
    }
}

/**
 * True when an element's own string form equals valueToMatch or when the element contains it
 * deeply. Example: listOf("gold", "silver").containsMatch("gold") is true through the first check.
 */
internal fun List<Any>.containsMatch(valueToMatch: String): Boolean =
    any { it.toString() == valueToMatch || it.containsValueDeep(valueToMatch = valueToMatch) }

internal fun evaluateAssertions(assertions: List<Assertion>?,
                                sku: NamiSKU?,
                                skus: List<NamiSKU>,
                                attributes: Map<String, Any?>?,
                                state: InitialState?,
                                context: PaywallLaunchContext?,
                                skuMenus: List<SkuMenu>,
                                slideData: Map<String, Any?>?,
                                userData: Map<String, Any?>?): Boolean =
    when {
        // A null list is false, while an empty list is true; otherwise all must pass, and
        // evaluation stops at the first failure.
        assertions == null -> false
        assertions.isEmpty() -> true
        else -> assertions.all {
            it.evaluateAssertion(sku, skus, attributes, state, context, skuMenus, slideData, userData)
        }
    }

internal fun isIso8601DateTime(value: String): Boolean {
    return try {
        // OffsetDateTime.parse requires a zone offset, so a date-time without Z or +hh:mm is
        // rejected and returns false.
        OffsetDateTime.parse(value)
        true
    } catch (_: DateTimeParseException) {
        false
    }
}

/**
 * A null assertion, or one missing its operator, expected or value, is false. Each operator
 * resolves value through resolveAssertionValue and, when expected is a String, resolves expected
 * as a template too. The two are compared with Kotlin equality, so types must match: the Boolean
 * true never equals the String "true".
 */
@Suppress("UNCHECKED_CAST")
internal fun Assertion?.evaluateAssertion(
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    attributes: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    skuMenus: List<SkuMenu>,
    slideData: Map<String, Any?>?,
    userData: Map<String, Any?>?
): Boolean {
    val assertion = this ?: return false

    if (assertion.operator == null || assertion.expected == null || assertion.value == null) {
        return false
    }

    return when (assertion.operator) {
        ConditionOperator.EQUALS -> {
            // expected is passed as compared only to choose numeric coercion; a Double expected
            // turns a numeric value, or a numeric string, into a Double.
            val resolvedValue = assertion.resolveAssertionValue(sku, skus, attributes, state, context, assertion.expected, skuMenus, slideData, userData)
            // Example: value "${sku.x}" resolving to "3" with expected 3.0 becomes 3.0, so 3.0 ==
            // 3.0 and the result is true.
            assertion.expected.let {
                when (it) {
                    is String -> it.resolveTemplateValue(
                        sku = sku,
                        skus = skus,
                        attributes = attributes,
                        state = state,
                        context = context,
                        skuMenus = skuMenus,
                        nestedVariables = userData,
                        slide = slideData
                    )
                    else -> it
                }
            } == resolvedValue
        }
        ConditionOperator.NOT_EQUALS -> {
            val resolvedValue = assertion.resolveAssertionValue(sku, skus, attributes, state, context, assertion.expected, skuMenus, slideData, userData)
            assertion.expected.let {
                when (it) {
                    is String -> it.resolveTemplateValue(
                        sku = sku,
                        skus = skus,
                        attributes = attributes,
                        state = state,
                        context = context,
                        skuMenus = skuMenus,
                        nestedVariables = userData,
                        slide = slideData
                    )
                    else -> it
                }
            } != resolvedValue
        }
        ConditionOperator.CONTAINS -> {
            val resolvedValue = assertion.resolveAssertionValue(sku, skus, attributes, state, context, assertion.expected, skuMenus, slideData, userData)
            val compared = assertion.expected.let {
                when (it) {
                    is String -> it.resolveTemplateValue(
                        sku = sku,
                        skus = skus,
                        attributes = attributes,
                        state = state,
                        context = context,
                        skuMenus = skuMenus,
                        nestedVariables = userData,
                        slide = slideData
                    )
                    else -> it
                }
            }

            // precondition
            if (resolvedValue !is List<*>) {
                return false
            }

            when (compared) {
                // A null or String compared value is turned into text, so a null expected searches
                // for "null". Any other expected type, such as a number or Boolean, fails.
                null, is String -> (resolvedValue as List<Any>).containsMatch(valueToMatch = "$compared")
                else -> false
            }
        }
        ConditionOperator.NOT_CONTAINS -> {
            val resolvedValue = assertion.resolveAssertionValue(sku, skus, attributes, state, context, assertion.expected, skuMenus, slideData, userData)
            val compared = assertion.expected.let {
                when (it) {
                    is String -> it.resolveTemplateValue(
                        sku = sku,
                        skus = skus,
                        attributes = attributes,
                        state = state,
                        context = context,
                        skuMenus = skuMenus,
                        nestedVariables = userData,
                        slide = slideData
                    )
                    else -> it
                }
            }

            // a value that is not a list never contains the compared value
            if (resolvedValue !is List<*>) {
                return true
            }

            when (compared) {
                // Mirrors CONTAINS: the match result is negated, and a non-text expected type
                // passes.
                null, is String -> !(resolvedValue as List<Any>).containsMatch(valueToMatch = "$compared")
                else -> true
            }
        }
        ConditionOperator.SET -> {
            val resolvedValue = assertion.resolveAssertionValue(sku, skus, attributes, state, context, assertion.expected, skuMenus, slideData, userData)
            // A value that resolves to null is treated as not set.
            if (resolvedValue == null) {
                return false
            }

            val compared = assertion.expected.let {
                when (it) {
                    is String -> it.resolveTemplateValue(
                        sku = sku,
                        skus = skus,
                        attributes = attributes,
                        state = state,
                        context = context,
                        skuMenus = skuMenus,
                        nestedVariables = userData,
                        slide = slideData
                    )
                    else -> it
                }
            }

            // expected must be the Boolean true for the first branch; the String "true" resolves
            // to a String and takes the else branch. Example: value "${state.x}" resolving to "5"
            // with expected true gives "5" != "${state.x}", so the result is true.
            if (compared == true) {
                assertion.value != resolvedValue
            } else assertion.value == resolvedValue
        }
        ConditionOperator.NOT_SET -> {
            val resolvedValue = assertion.resolveAssertionValue(sku, skus, attributes, state, context, assertion.expected, skuMenus, slideData, userData)
            // A value that resolves to null counts as not set, so this is true.
            if (resolvedValue == null) {
                return true
            }

            val compared = assertion.expected.let {
                when (it) {
                    is String -> it.resolveTemplateValue(
                        sku = sku,
                        skus = skus,
                        attributes = attributes,
                        state = state,
                        context = context,
                        skuMenus = skuMenus,
                        nestedVariables = userData,
                        slide = slideData
                    )
                    else -> it
                }
            }

            // The inverse of SET: with expected true the assertion passes only when resolution
            // left the value equal to its raw form.
            if (compared == true) {
                assertion.value == resolvedValue
            } else assertion.value != resolvedValue
        }
        ConditionOperator.UNSUPPORTED, null -> false
    }
}

/**
 * Resolves a String value as a template, with slide and user data but no SKU overrides, and
 * returns other values unchanged. Only when compared is a Double does it convert Int, Float, Long
 * or a numeric String to Double. Example: expected Int 5 with value "5" stays "5" and so does not
 * equal 5, and a non-numeric string stays a String.
 */
private fun Assertion.resolveAssertionValue(
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    attributes: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    compared: Any?,
    skuMenus: List<SkuMenu>?,
    slideData: Map<String, Any?>?,
    userData: Map<String, Any?>?
): Any? {
    return when (value) {
        is String -> value.resolveTemplateValue(
            sku = sku,
            skus = skus,
            attributes = attributes,
            state = state,
            context = context,
            skuMenus = skuMenus,
            nestedVariables = userData,
            slide = slideData
        )
        else -> value
    }.let {
        when (compared) {
            // transform values if needed
            is Double -> when (it) {
                is String -> it.toDoubleOrNull()
                is Int -> it.toDouble()
                is Float -> it.toDouble()
                is Long -> it.toDouble()
                else -> it
            }
            else -> it
        }
    }
}
