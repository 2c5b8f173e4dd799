/*
 * Matches an Amazon product's subscriptionPeriod name to its length in weeks, counting 52 weeks a
 * year, so Monthly is 52 / 12 ≈ 4.333 and Quarterly is 13. A blank period returns at once.
 */
package com.mirivan.paywall.smarttext

import com.amazon.device.iap.model.Product

object PeriodWeeksValidator {

    fun checkPeriodWeeks(product: Product) {
        if (product.subscriptionPeriod.isBlank()) {
            return
        }

        val periodWeeks: Double? = when (product.subscriptionPeriod) {
            // api Monthly
            "Monthly" -> 4.333333333333333
            // api BiMonthly
            "BiMonthly" -> 8.666666666666666
            // api Quarterly
            "Quarterly" -> 13.0
            // api SemiAnnually
            "SemiAnnually", "SemiAnnual" -> 26.0
            // api Annually
            "Annually", "Annual" -> 52.0
            // fallback
            else -> null
        }

        if (periodWeeks != null) {
            val weeks: Double = periodWeeks
        }
    }
}
