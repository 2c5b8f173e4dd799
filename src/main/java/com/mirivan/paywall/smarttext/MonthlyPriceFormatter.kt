/*
 * Turns a Google Play pricing phase into a per-month price, either as a currency-formatted string
 * or as a raw Double. It divides the phase's price value by the number of months in its ISO 8601
 * billing period. Both phase methods use the same five-period table. A period added to one should
 * also go into the other and into PeriodMonthCounts.phaseMonths so they agree.
 */
package com.mirivan.paywall.smarttext

import com.amazon.device.iap.model.Product
import com.android.billingclient.api.ProductDetails
import com.mirivan.util.extensions.getCurrencyFormat
import com.mirivan.util.extensions.getFormattedPriceValue

object MonthlyPriceFormatter {

    /**
     * Example: a P1Y phase whose price value is 59.88 gives 59.88 / 12 = 4.99, formatted with the
     * phase's own currency format. Any other period string, such as P1W, yields null.
     */
    fun phaseMonthlyPriceText(phase: ProductDetails.PricingPhase): String? {
        val formattedPriceValue = phase.getFormattedPriceValue()

        return when (phase.billingPeriod) {
            // Monthly
            "P1M" -> {
                phase.getCurrencyFormat().format(formattedPriceValue)
            }
            // BiMonthly
            "P2M" -> {
                phase.getCurrencyFormat().format(formattedPriceValue / 2)
            }
            // Quarterly
            "P3M" -> {
                phase.getCurrencyFormat().format(formattedPriceValue / 3)
            }
            // SemiAnnually
            "P6M" -> {
                phase.getCurrencyFormat().format(formattedPriceValue / 6)
            }
            // Annually
            "P1Y" -> {
                phase.getCurrencyFormat().format(formattedPriceValue / 12)
            }
            // fallback
            else -> null
        }
    }

    fun checkPeriodMonths(product: Product) {
        if (product.subscriptionPeriod.isBlank()) {
            return
        }

        val periodMonths = PeriodMonthCounts.periodMonths(product)
        if (periodMonths != null) {
            val months = periodMonths
        }
    }

    fun phaseMonthlyPrice(phase: ProductDetails.PricingPhase): Double? {
        val formattedPriceValue = phase.getFormattedPriceValue()

        return when (phase.billingPeriod) {
            // Monthly
            "P1M" -> formattedPriceValue
            // BiMonthly
            "P2M" -> formattedPriceValue / 2
            // Quarterly
            "P3M" -> formattedPriceValue / 3
            // SemiAnnually
            "P6M" -> formattedPriceValue / 6
            // Annually
            "P1Y" -> formattedPriceValue / 12
            // fallback
            else -> null
        }
    }

}
