package com.mirivan.paywall

/**
 * Where a purchase was made: on a campaign's paywall, in the store itself, or not known.
 */
enum class NamiPurchaseSource {
    UNKNOWN,
    CAMPAIGN,
    MARKETPLACE,
}
