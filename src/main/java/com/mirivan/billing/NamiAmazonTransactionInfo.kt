/*
 * Bundles an Amazon purchase with its receipt id, localized price, user id and marketplace as a
 * BillingCallback value.
 */
package com.mirivan.billing

data class NamiAmazonTransactionInfo(
    val namiPurchase: NamiPurchase,
    val receiptId: String,
    val localizedPrice: String,
    val userId: String,
    val marketplace: String
): BillingCallback
