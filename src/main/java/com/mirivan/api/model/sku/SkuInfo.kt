package com.mirivan.api.model.sku

import com.mirivan.paywall.NamiSKUType

/**
 * A SKU reduced to its identifier and its store type. (The Kotlin form of SkuInfo.java, whose
 * getters Kotlin properties can't implement.)
 */
interface SkuInfo {
    val skuId: String
    val skuType: NamiSKUType
}
