/*
 * Paywall launch options that are Serializable; productGroups may be null, while both maps default
 * to empty.
 */
package com.mirivan.paywall.model

import java.io.Serializable

data class PaywallLaunchContext(
	val productGroups: List<String>?,
	val customAttributes: Map<String, Any> = emptyMap(),
	val customObject: Map<String, Any> = emptyMap()
) : Serializable
