/*
 * Extension helpers that read currencies, prices and billing periods out of Play Billing
 * ProductDetails. Offers are looked up by position among those that have an offerId, or by the
 * offerId itself, and a matching pricing phase is then taken from the chosen offer. A phase's
 * period can be mapped to SubscriptionPeriod, and its micros amount can be turned into a number or
 * given a currency format.
 */
package com.mirivan.util.extensions

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.mirivan.paywall.SubscriptionPeriod
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Returns the currency code ("USD", for example) of the product.
 *
 * For subscriptions, this is the currency code of the first pricing phase of the first offer.
 *
 * @return Currency code, or null if none is available.
 */
fun ProductDetails.getPriceCurrencyCode(): String? =
    when (productType) {
        BillingClient.ProductType.INAPP -> oneTimePurchaseOfferDetails?.priceCurrencyCode
        BillingClient.ProductType.SUBS -> subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceCurrencyCode
        else -> null
    }
/**
 * Not a free trial or intro price
 */
fun ProductDetails.getBasePricingPhase(): ProductDetails.PricingPhase? {
    return subscriptionOfferDetails?.firstOrNull { it.offerId == null }?.pricingPhases?.pricingPhaseList?.firstOrNull()
}

fun ProductDetails.getFreePricingPhase(): ProductDetails.PricingPhase? {
    // Looks only in the first offer that has an offerId and returns its first phase priced at zero
    // micros, or null if that offer has no such phase.
    return getSubscriptionOffer("")?.pricingPhases?.pricingPhaseList?.firstOrNull { it.priceAmountMicros == 0L }
}
fun ProductDetails.PricingPhase.getCurrencyFormat(): NumberFormat {
    val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
    format.maximumFractionDigits = 2
    format.minimumFractionDigits = 0
    // Currency.getInstance throws on a null or unknown code, so such a phase is formatted as USD.
    format.currency = try {
        Currency.getInstance(this.priceCurrencyCode)
    } catch (e: Exception) {
        Currency.getInstance("USD")
    }
    return format
}

fun ProductDetails.getSubscriptionOffer(referenceId: String): ProductDetails.SubscriptionOfferDetails? {
    if (referenceId.isEmpty()) {
        return subscriptionOfferDetails?.firstOrNull { it.offerId != null }
    }

    // A numeric referenceId is first used as an index into the offers that have an offerId, so "1"
    // picks the second such offer. If that index is out of range, the string is compared with
    // offerId below instead.
    val refIdInt = referenceId.toIntOrNull()

    if (refIdInt != null) {
        subscriptionOfferDetails?.filter { it.offerId != null }?.getOrNull(refIdInt)?.let { return it }
    }

    return subscriptionOfferDetails?.firstOrNull { it.offerId == referenceId }
}

fun ProductDetails.getBillingPeriod(): String? {
    val pricingPhase = if (productType == BillingClient.ProductType.SUBS) {
        // Reports the period of the free phase. A subscription without one, and any product that
        // is not SUBS, gives null.
        getFreePricingPhase()
    } else {
        null
    }
    if (pricingPhase != null) {
        return pricingPhase.billingPeriod
    }
    return null
}

fun ProductDetails.getMultiPhaseOffer(): ProductDetails.SubscriptionOfferDetails? {
    // The offer must have an offerId and two or more pricing phases.
    return subscriptionOfferDetails?.firstOrNull { it.offerId != null && it.pricingPhases.pricingPhaseList.size > 1 }
}

fun ProductDetails.getBaseBillingPeriod(): String? {
    val pricingPhase = if (productType == BillingClient.ProductType.SUBS) {
        getBasePricingPhase()
    } else {
        null
    }
    if (pricingPhase != null) {
        return pricingPhase.billingPeriod
    }
    return null
}

fun ProductDetails.PricingPhase.getFormattedPriceValue(): Double {
    // Long micros divided by a Double, so 4990000 gives 4.99.
    return this.priceAmountMicros / 1000000.toDouble()
}

fun ProductDetails.PricingPhase.getSubscriptionPeriodEnum(): SubscriptionPeriod? {
    return when {
        // A period that matches none of these codes yields null.
        billingPeriod == SubscriptionPeriod.FOUR_WEEKS.code -> SubscriptionPeriod.FOUR_WEEKS
        billingPeriod == SubscriptionPeriod.WEEKLY.code -> SubscriptionPeriod.WEEKLY
        billingPeriod == SubscriptionPeriod.MONTHLY.code -> SubscriptionPeriod.MONTHLY
        billingPeriod == SubscriptionPeriod.QUARTERLY.code -> SubscriptionPeriod.QUARTERLY
        billingPeriod == SubscriptionPeriod.HALF_YEAR.code -> SubscriptionPeriod.HALF_YEAR
        billingPeriod == SubscriptionPeriod.ANNUAL.code -> SubscriptionPeriod.ANNUAL
        else -> null
    }
}
