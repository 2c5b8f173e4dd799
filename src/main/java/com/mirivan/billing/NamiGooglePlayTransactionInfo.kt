/*
 * Pairs a purchase with Google Play ProductDetails as a BillingCallback value.
 */
package com.mirivan.billing

import com.android.billingclient.api.ProductDetails

data class NamiGooglePlayTransactionInfo(
    val namiPurchase: NamiPurchase,
    val productDetails: ProductDetails
): BillingCallback
