/*
 * Persists NamiPurchase records as a set of JSON strings through StoreApi using a lenient,
 * null-safe Moshi adapter. recordPurchase adds the billing Purchase to StoreState.activeSkus,
 * loads the stored set, and writes it back only when no stored record shares the new skuId.
 */
package com.mirivan.store.repository

import com.android.billingclient.api.Purchase
import com.mirivan.billing.NamiPurchase
import com.mirivan.store.StoreApi
import com.mirivan.store.StoreState
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

internal class PurchaseRepository constructor(
    private val prefsDao: StoreApi,
    private val moshi: Moshi
) {
    fun loadPurchases(): Set<NamiPurchase> {
        val jsonAdapter: JsonAdapter<NamiPurchase> = moshi.adapter(NamiPurchase::class.java).nullSafe().lenient()

        // A missing stored set gives an empty set, and strings the adapter parses to null are
        // dropped.
        return prefsDao.getPurchaseJsonSet()?.mapNotNull {
            jsonAdapter.fromJson(
                it
            )
        }?.toSet() ?: setOf()
    }

    fun savePurchases(namiPurchases: Set<NamiPurchase>) {
        val jsonAdapter: JsonAdapter<NamiPurchase> = moshi.adapter(NamiPurchase::class.java).nullSafe().lenient()

        prefsDao.setPurchaseJsonSet(
            namiPurchases.mapNotNull { jsonAdapter.toJson(it) }.toSet()
        )
    }

    fun recordPurchase(purchase: Purchase, namiPurchase: NamiPurchase): NamiPurchase {
        // This runs before the duplicate check, so the Purchase is added even when its skuId is
        // already stored.
        StoreState.activeSkus.add(purchase)

        // Store NamiPurchase
        val purchases = loadPurchases().toMutableSet()

        if (purchases.isEmpty()) {
            purchases.add(namiPurchase)
            savePurchases(purchases)
        } else {
            // On a skuId match the stored record is kept and the new one is not saved, yet it is
            // still returned.
            var purchaseExists = false
            purchases.forEach {
                if (it.skuId == namiPurchase.skuId) {
                    purchaseExists = true
                }
            }

            if (!purchaseExists) {
                purchases.add(namiPurchase)
                savePurchases(purchases)
            }
        }

        return namiPurchase
    }
}
