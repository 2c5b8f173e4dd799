/*
 * Maps a subscription's billing length to a whole number of months. One method reads Amazon
 * product period names and the other reads Google Play ISO 8601 periods. Both return null for
 * anything outside the five known lengths.
 */
package com.mirivan.paywall.smarttext

import com.amazon.device.iap.model.Product
import com.android.billingclient.api.ProductDetails

object PeriodMonthCounts {

    /**
     * A blank period returns null before matching, and Amazon's two spellings of semiannual and
     * annual each map to the same count.
     */
    fun periodMonths(product: Product): Int? {
        if (product.subscriptionPeriod.isBlank()) {
            return null
        }

        return when (product.subscriptionPeriod) {
            // api Monthly
            "Monthly" -> 1
            // api BiMonthly
            "BiMonthly" -> 2
            // api Quarterly
            "Quarterly" -> 3
            // api SemiAnnually
            "SemiAnnually", "SemiAnnual" -> 6
            // api Annually
            "Annually", "Annual" -> 12
            // fallback
            else -> null
        }
    }

    fun phaseMonths(phase: ProductDetails.PricingPhase): Int? {
        return when (phase.billingPeriod) {
            // Monthly
            "P1M" -> 1
            // BiMonthly
            "P2M" -> 2
            // Quarterly
            "P3M" -> 3
            // SemiAnnually
            "P6M" -> 6
            // Annually
            "P1Y" -> 12
            // fallback
            else -> null
        }
    }
}
