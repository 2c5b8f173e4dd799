package com.mirivan.paywall

/**
 * The plain-call form of [replaceIndexedPlaceholders] that internal/PaywallConverter.kt calls for
 * legacy paywalls. The real one is the extension in NamiSKUKt.kt (the paywall's smart text), which
 * joins the build with the paywall issue; until then the text is kept as written, placeholders
 * and all. When it joins, PaywallConverter calls the extension and this file goes.
 */
fun replaceIndexedPlaceholders(text: String?, skus: List<NamiSKU>): String? = text
