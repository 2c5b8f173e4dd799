package com.mirivan.billing

import com.mirivan.store.StoreState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The listener is cleared after its call, so one registration receives at most one result.
 */
internal fun NamiPurchaseCompleteResult.publishResult() {
    CoroutineScope(Dispatchers.Main).launch {
        StoreState.purchaseCompleteListener?.let {
            it.invoke(this@publishResult)
        }

        StoreState.purchaseCompleteListener = null
    }
}

internal object PurchaseCompleteNotifier {
    fun publishResult(result: NamiPurchaseCompleteResult) = result.publishResult()
}
