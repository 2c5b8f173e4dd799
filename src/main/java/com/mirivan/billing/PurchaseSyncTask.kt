package com.mirivan.billing

import com.mirivan.Nami
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.util.extensions.queryAllPurchases
import com.mirivan.util.extensions.toNamiPurchase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object PurchaseSyncTask {

    /**
     * Rebuilds the stored purchase set from what Play reports now, so stored purchases Play no
     * longer returns are dropped, except the one kept below.
     */
    suspend fun sync() {
        val playPurchases = queryAllPurchases(BillingManager.billingClient)
        NamiLog.debug("cachedPurchases: $playPurchases")

        val namiPurchases = Nami.refs.sessionRepository.value.loadPurchases()

        // the stored purchase with this fixed transaction id is kept even though Play does not report it
        val bioShareds = setOfNotNull(namiPurchases.find { it.transactionIdentifier == "BPS-GPA.0000-0000-0000-00000" })
        // Converting to a set collapses duplicate purchases, and the union below does the same.
        val newPurchases = playPurchases.map { gp ->
            // match the Play purchase to a stored purchase by order id to keep its purchase source,
            // otherwise default to a source of unknown
            val purchaseSource = namiPurchases.find { it.transactionIdentifier == gp.orderId }?.purchaseSource ?: NamiPurchaseSource.UNKNOWN
            gp.toNamiPurchase(purchaseSource, null)
        }.toSet()
        val allNewPurchases = bioShareds + newPurchases

        // Saving, notifying and acknowledging run on the main thread in this order, after the full
        // set is built.
        withContext(Dispatchers.Main) {
            // save updated full set of purchases
            Nami.refs.sessionRepository.value.savePurchases(allNewPurchases)
            NamiPurchaseManager.onPurchasesAvailable(playPurchases)
            BillingManager.acknowledgeUnacknowledgedPurchases(playPurchases)
        }
    }
}
