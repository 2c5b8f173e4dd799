/*
 * Records a successful purchase as one of two sealed store variants, so a when over it can cover
 * each case; every variant overrides product and adds its own store fields.
 */
package com.mirivan.paywall.model

import com.mirivan.paywall.NamiSKU

sealed class NamiPurchaseSuccess(open val product: NamiSKU) {
	data class GooglePlay(
		override val product: NamiSKU,
		val orderId: String,
		val purchaseToken: String
	) : NamiPurchaseSuccess(product)

	data class Amazon(
		override val product: NamiSKU,
		val receiptId: String,
		val localizedPrice: String,
		val userId: String,
		val marketplace: String
	) : NamiPurchaseSuccess(product)
}
