package com.mirivan.paywall

/**
 * A subscription's billing period by its ISO 8601 code.
 */
enum class SubscriptionPeriod(val code: String) {
    WEEKLY("P1W"),
    FOUR_WEEKS("P4W"),
    MONTHLY("P1M"),
    QUARTERLY("P3M"),
    HALF_YEAR("P6M"),
    ANNUAL("P1Y"),
}
