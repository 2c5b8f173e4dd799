package com.mirivan.billing

/**
 * The outcome of a purchase the paywall started: bought, cancelled by the user, waiting for a
 * group switch or for payment, or failed with a message.
 */
sealed class NamiPurchaseResponse {
    class Purchased(val purchase: NamiPurchase?) : NamiPurchaseResponse()
    class Error(val message: String?) : NamiPurchaseResponse()
    object PurchaseCanceled : NamiPurchaseResponse()
    object PurchaseGroupSwitchRequired : NamiPurchaseResponse()
    object PurchasePending : NamiPurchaseResponse()
}
