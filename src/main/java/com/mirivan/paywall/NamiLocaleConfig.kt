/*
 * Groups seven required, non-null text strings into one immutable value with data-class equality
 * and copy.
 */
package com.mirivan.paywall

/**
 * To change a single text, use copy() with that one named argument.
 */
data class NamiLocaleConfig (
    val closeButtonText: String,
    val signInButtonText: String,
    val restorePurchaseButtonText: String,
    val purchaseTermsPrefixHintTextToSpeech: String,
    val purchaseButtonHintTextToSpeech: String,
    val showTermsButtonText: String,
    val hideTermsButtonText: String
)
