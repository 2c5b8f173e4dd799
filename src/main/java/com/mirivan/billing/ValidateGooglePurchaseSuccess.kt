/*
 * Pairs a Play purchase and its SKU type with the server's success response, as a BillingDefaults
 * result.
 */
package com.mirivan.billing

import com.android.billingclient.api.Purchase
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.paywall.NamiSKUType

internal data class ValidateGooglePurchaseSuccess(
    val namiSKUType: NamiSKUType,
    val purchase: Purchase,
    val apiResponse: ApiSuccessResponse<String>
) : BillingDefaults()
