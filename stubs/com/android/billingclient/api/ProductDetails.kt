// Stand-in for Google Play Billing's ProductDetails: the store's description of a product (a test makes those it puts up for sale).
package com.android.billingclient.api

/**
 * Built from fields and compared field by field, whereas the library's ProductDetails is parsed
 * from the store's JSON and compares that JSON.
 */
data class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val title: String,
    val name: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
) {
    data class OneTimePurchaseOfferDetails internal constructor(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )

    data class SubscriptionOfferDetails internal constructor(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val offerTags: List<String>,
        @get:JvmName("pricingPhases") val pricingPhases: PricingPhases,
    ) {
        fun getPricingPhases(): PricingPhases = pricingPhases
    }

    data class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    data class PricingPhase internal constructor(
        @get:JvmName("formattedPrice") val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
        val billingPeriod: String,
        val billingCycleCount: Int,
        val recurrenceMode: Int,
    ) {
        fun getFormattedPrice(): String = formattedPrice
    }
}
