package com.mirivan.api.model

import com.mirivan.api.model.sku.SkuInfo
import com.mirivan.paywall.NamiSKUType
import com.squareup.moshi.Json

/**
 * A product the app sells, as the server lists it: its store id, its reference and what it
 * entitles to.
 */
data class SKU(
    @Json(name = "sku_ref_id") val skuRefId: String,
    @Json(name = "store_id") override val skuId: String,
    @Json(name = "sku_type") val type: NamiSKUType = NamiSKUType.UNKNOWN,
    @Json(name = "name") val name: String? = null,
    @Json(name = "entitlements") val entitlements: List<ActiveEntitlement>? = null,
) : SkuInfo {
    override val skuType: NamiSKUType get() = type
}

/**
 * A product as a paywall's product group lists it; its type is filled in from the app's SKUs.
 */
data class PaywallSKU(
    @Json(name = "sku_ref_id") val skuRefId: String,
    @Json(name = "store_id") override val skuId: String,
    @Json(name = "name") val name: String? = null,
    @Json(name = "product_id") val productId: String? = null,
    @Json(name = "sku_type") var type: NamiSKUType = NamiSKUType.UNKNOWN,
) : SkuInfo {
    override val skuType: NamiSKUType get() = type
}
