package com.mirivan.billing

import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class ProductParamsFlow(productParams: List<QueryProductDetailsParams.Product>) {

    // for storing the products we need to fetch
    private val productParams: List<QueryProductDetailsParams.Product>

    init {
        this.productParams = productParams
    }

    /**
     * Each collection emits the same list once and then completes. An empty list is still emitted.
     */
    fun asFlow(): Flow<List<QueryProductDetailsParams.Product>> {
        return flow {
            emit(productParams)
        }
    }
}
