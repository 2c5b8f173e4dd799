package com.mirivan.billing

import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKU
import java.util.Date

/**
 * A purchase as the SDK keeps it: when and where it was made, its store transaction and its SKU.
 */
data class NamiPurchase(
    val purchaseInitiatedTimestamp: Long,
    val expires: Date? = null,
    val purchaseSource: NamiPurchaseSource,
    val skuId: String,
    val skuRefId: String?,
    val transactionIdentifier: String?,
    val purchaseToken: String?,
    val localizedDescription: String?,
    val namiSku: NamiSKU?,
)

/**
 * How a purchase ended, for the one who waits on it.
 */
data class NamiPurchaseCompleteResult(
    val isSuccessful: Boolean,
    val billingResponseCode: Int?,
    val message: String?,
    val purchase: NamiPurchase?,
)

enum class NamiPurchaseState {
    PURCHASED,
    CANCELLED,
    FAILED,
    PENDING,
    UNKNOWN,
}
