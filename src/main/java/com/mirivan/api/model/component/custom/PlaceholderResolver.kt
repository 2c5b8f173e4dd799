/*
 * Replaces one regex match with resolved text, acting as the function Regex.replace calls for each
 * match. invoke first looks inside the captured name for inner ${...} placeholders and resolves
 * those with a fresh resolver. Only when there are none, and this resolver is not nested, is the
 * whole name passed to resolveVariable.
 */
package com.mirivan.api.model.component.custom

import com.mirivan.api.model.paywall.InitialState
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.model.PaywallLaunchContext
import kotlin.text.MatchResult
import kotlin.text.Regex

class PlaceholderResolver(
    private val sku: NamiSKU,
    private val skus: List<NamiSKU>,
    private val variables: Map<String, Any?>,
    private val state: InitialState,
    private val context: PaywallLaunchContext,
    private val nestedVariables: Map<String, Map<String, Any?>>,
    private val attributes: Map<String, Any?>,
    private val paywallItems: List<SkuMenu>,
    private val extras: Map<String, Any?>,
    private val nested: Boolean
) : (MatchResult)-> String {
    override fun invoke(matchResult: MatchResult): String {
        var match = matchResult.destructured.toList().first()

        // Check for nested placeholders
        val pattern = Regex("\\\$\\{\\s*(\\w+(\\.[a-zA-Z\\d_:\\$\\{\\}-]{0,99})*?)\\s*\\}");
        val matches = pattern.findAll(match)
        if (matches.count() > 0) {
            // Resolve the nested placeholders inside this one
            val nestedResolver = PlaceholderResolver(
                sku,
                skus,
                variables,
                state,
                context,
                nestedVariables,
                attributes,
                paywallItems,
                extras,
                false
            )
            // When inner placeholders are found, only they are replaced. "sku.${var.x}" becomes
            // "sku." plus the text for var.x, and the outer name itself is not resolved.
            match = pattern.replace(match, nestedResolver)
        } else if (!nested) {
            // Attempt to resolve this placeholder without the curly braces
            match = resolveVariable(
                match,
                sku,
                skus,
                variables,
                state,
                context,
                nestedVariables,
                attributes,
                paywallItems,
                extras
            ).toString()
        }

        // A nested resolver whose name holds no inner placeholders returns the name unchanged.
        return match
    }
}
