package com.mirivan.paywall.smarttext

import com.android.billingclient.api.ProductDetails

object PeriodWeeksFactors {

    // Number of weeks in the billing period, counting 52 weeks a year
    fun phaseWeeks(phase: ProductDetails.PricingPhase): Double? {
        // Months are converted at 52/12 weeks each, e.g. P1M = 52/12 ≈ 4.333 and P2M = 104/12 ≈
        // 8.667.
        return when (phase.billingPeriod) {
            // Monthly
            "P1M" -> 4.333333333333333
            // BiMonthly
            "P2M" -> 8.666666666666666
            // Quarterly
            "P3M" -> 13.0
            // SemiAnnually
            "P6M" -> 26.0
            // Annually
            "P1Y" -> 52.0
            // fallback
            else -> null
        }
    }

}
