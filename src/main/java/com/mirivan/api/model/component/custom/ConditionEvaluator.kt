/*
 * Decides whether every one of a list of LoopSourceConditions holds for a given SKU, SKU list,
 * variables, state, launch context and attributes. evaluateConditions walks the list in order and
 * stops at the first condition that is incomplete or false. For each condition it gets the left
 * side from resolveOperand, which applies template resolution and optional numeric conversion, and
 * resolves the expected side itself when it is a String. The operator then decides how the two are
 * compared. Both sides go through resolveTemplateValue with the same inputs, so any placeholder
 * data must be passed to evaluateConditions to be visible on either side.
 */
package com.mirivan.api.model.component.custom

import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.model.PaywallLaunchContext

/**
 * Produces the left side of a comparison. A String condition value is first run through
 * resolveTemplateValue. The result is then converted to Double when the raw expected value is a
 * Double, so that it can equal a numeric expectation. For example, a value of Int 5 against an
 * expected 5.0 becomes 5.0 and compares equal, while a String that does not parse turns into null.
 * The expected argument is the unresolved condition.expected, so a String expected that later
 * resolves to a number does not trigger this conversion.
 */
private fun resolveOperand(
    conditions: LoopSourceConditions,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    expected: Any?,
    nestedVariables: Map<String, Any?>?,
    attributes: Map<String, Any?>?
): Any? {
    var value = conditions.value
    if (value is String) {
        value = resolveTemplateValue(
            text = value,
            sku = sku,
            skus = skus,
            variables = variables,
            state = state,
            launchContext = context,
            nestedVariables = nestedVariables,
            attributes = attributes
        )
    }
    return when (expected) {
        is Double -> when (value) {
            is String -> value.toDoubleOrNull()
            is Int -> value.toDouble()
            is Float -> value.toDouble()
            is Long -> value.toDouble()
            else -> value
        }
        else -> value
    }
}

/**
 * Returns true only when every condition holds, and an empty list yields true. A null entry, or an
 * entry missing its operator, expected or value, yields false at once. Conditions after the first
 * failing one are never resolved.
 */
fun evaluateConditions(
    conditions: List<LoopSourceConditions?>,
    sku: NamiSKU?,
    skus: List<NamiSKU>,
    variables: Map<String, Any?>?,
    state: InitialState?,
    context: PaywallLaunchContext?,
    nestedVariables: Map<String, Any?>? = null,
    attributes: Map<String, Any?>? = null
): Boolean {
    if(conditions.isNotEmpty()) {
        for (condition in conditions) {
            // A missing field fails the whole list, not just this entry, even for NOT_SET with a
            // null value.
            if (condition == null || condition.operator == null || condition.expected == null || condition.value == null) {
                return false
            }
            // Each branch resolves both sides itself. An operator not listed here falls to the
            // else branch and fails.
            val result = when (condition.operator) {
                ConditionOperator.CONTAINS -> {
                    val value = resolveOperand(
                       condition,
                        sku,
                        skus,
                        variables,
                        state,
                        context,
                        condition.expected,
                        nestedVariables,
                        attributes
                    )
                    var expected = condition.expected
                    if (expected is String) {
                        expected = resolveTemplateValue(
                            text = expected,
                            sku = sku,
                            skus = skus,
                            variables = variables,
                            state = state,
                            launchContext = context,
                            nestedVariables = nestedVariables,
                            attributes = attributes
                        )
                    }
                    // Holds only when the resolved value is a List and the resolved expected is a
                    // String, or null, found in it by equals. A non-list value or a non-String
                    // expected, such as a number, never matches.
                    value is List<*> && (expected == null || expected is String) && value.contains(expected)
                }
                ConditionOperator.NOT_CONTAINS -> {
                    val value = resolveOperand(
                        condition,
                        sku,
                        skus,
                        variables,
                        state,
                        context,
                        condition.expected,
                        nestedVariables,
                        attributes
                    )
                    var expected = condition.expected
                    if (expected is String) {
                        expected = resolveTemplateValue(
                            text = expected,
                            sku = sku,
                            skus = skus,
                            variables = variables,
                            state = state,
                            launchContext = context,
                            nestedVariables = nestedVariables,
                            attributes = attributes
                        )
                    }
                    // Exact negation of the CONTAINS test, so a non-list value or a non-String
                    // expected counts as not contained and yields true.
                    value !is List<*> || !(expected == null || expected is String) || !value.contains(expected)
                }
                ConditionOperator.EQUALS -> {
                    val value = resolveOperand(
                        condition,
                        sku,
                        skus,
                        variables,
                        state,
                        context,
                        condition.expected,
                        nestedVariables,
                        attributes
                    )
                    var expected = condition.expected
                    if (expected is String) {
                        expected = resolveTemplateValue(
                            text = expected,
                            sku = sku,
                            skus = skus,
                            variables = variables,
                            state = state,
                            launchContext = context,
                            nestedVariables = nestedVariables,
                            attributes = attributes
                        )
                    }
                    // Plain Kotlin equality, so types must match. Int 5 equals an expected 5.0
                    // only because resolveOperand converted it, while a Long 5 against an Int 5
                    // stays unequal.
                    expected == value
                }
                ConditionOperator.NOT_EQUALS -> {
                    val value = resolveOperand(
                        condition,
                        sku,
                        skus,
                        variables,
                        state,
                        context,
                        condition.expected,
                        nestedVariables,
                        attributes
                    )
                    var expected = condition.expected
                    if (expected is String) {
                        expected = resolveTemplateValue(
                            text = expected,
                            sku = sku,
                            skus = skus,
                            variables = variables,
                            state = state,
                            launchContext = context,
                            nestedVariables = nestedVariables,
                            attributes = attributes
                        )
                    }
                    // Inverse of EQUALS, with the same sensitivity to types.
                    expected != value
                }
                ConditionOperator.SET -> {
                    val value = resolveOperand(
                        condition,
                        sku,
                        skus,
                        variables,
                        state,
                        context,
                        condition.expected,
                        nestedVariables,
                        attributes
                    )
                    // A value that resolves to null, including a String that failed Double
                    // conversion, never counts as set.
                    if (value == null) {
                        false
                    } else {
                        var expected = condition.expected
                        if (expected is String) {
                            expected = resolveTemplateValue(
                                text = expected,
                                sku = sku,
                                skus = skus,
                                variables = variables,
                                state = state,
                                launchContext = context,
                                nestedVariables = nestedVariables,
                                attributes = attributes
                            )
                        }
                        // Compares the raw condition.value with its resolved form rather than with
                        // expected. With expected true the condition holds when resolution changed
                        // the value; with any other expected it holds when the value came through
                        // unchanged.
                        if (expected == true) {
                            condition.value != value
                        } else {
                            condition.value == value
                        }
                    }
                }
                ConditionOperator.NOT_SET -> {
                    val value = resolveOperand(
                        condition,
                        sku,
                        skus,
                        variables,
                        state,
                        context,
                        condition.expected,
                        nestedVariables,
                        attributes
                    )
                    // A null resolved value counts as not set. For a non-null value the checks
                    // below mirror those of SET with the outcomes swapped.
                    if (value == null) {
                        true
                    } else {
                        var expected = condition.expected
                        if (expected is String) {
                            expected = resolveTemplateValue(
                                text = expected,
                                sku = sku,
                                skus = skus,
                                variables = variables,
                                state = state,
                                launchContext = context,
                                nestedVariables = nestedVariables,
                                attributes = attributes
                            )
                        }
                        if (expected == true) {
                            condition.value == value
                        } else {
                            condition.value != value
                        }
                    }
                }
                else -> false
            }
            // Any false result ends the loop, which gives AND semantics across the list.
            if (!result) {
                return false
            }
        }
    }
    return true
}
