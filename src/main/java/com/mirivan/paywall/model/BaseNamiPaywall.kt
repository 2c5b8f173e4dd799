/*
 * String constants naming paywall types, including an undefined fallback value.
 */
package com.mirivan.paywall.model

const val PAYWALL_TYPE_CREATOR = "paywall_creator"
const val PAYWALL_TYPE_COMPONENT = "component"
const val PAYWALL_TYPE_LINKED = "paywall_linked"
const val PAYWALL_TYPE_UNDEFINED = "undefined"
