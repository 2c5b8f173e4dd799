package com.mirivan.paywall

import com.mirivan.NamiError

/**
 * Why a paywall could not be made ready to show.
 */
enum class PreparePaywallError : NamiError {
    PAYWALL_DATA_NOT_FOUND,
}
