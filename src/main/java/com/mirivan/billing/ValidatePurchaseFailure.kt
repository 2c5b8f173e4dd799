/*
 * Wraps a failed validation API response as a BillingBase result.
 */
package com.mirivan.billing

import com.mirivan.api.ApiErrorResponse

internal data class ValidatePurchaseFailure(val apiResponse: ApiErrorResponse<String>) : BillingBase()
