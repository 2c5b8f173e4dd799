// Stand-in for Google Play Billing's Kotlin extensions: the suspending forms of the client's calls.
package com.android.billingclient.api

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

/**
 * The library's form suspends for the callback; this returns at once, and a later callback leaves
 * answer null, so !! throws.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
    var answer: PurchasesResult? = null
    queryPurchasesAsync(params) { result, purchases -> answer = PurchasesResult(result, purchases) }
    return answer!!
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
    var answer: ProductDetailsResult? = null
    queryProductDetailsAsync(params) { result, details -> answer = ProductDetailsResult(result, details) }
    return answer!!
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    var answer: BillingResult? = null
    acknowledgePurchase(params) { answer = it }
    return answer!!
}

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult {
    var answer: ConsumeResult? = null
    consumeAsync(params) { result, token -> answer = ConsumeResult(result, token) }
    return answer!!
}
