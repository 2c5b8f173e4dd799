package com.mirivan.paywall

import com.amazon.device.iap.model.Product
import com.android.billingclient.api.ProductDetails
import com.mirivan.api.model.PaywallSKU
import com.mirivan.api.model.SKU
import com.mirivan.api.model.namiamazonproducts.NamiAmazonProduct
import com.mirivan.api.model.namiproductdetails.NamiProductDetails
import com.mirivan.api.model.sku.SkuInfo

/**
 * A product offered to the user: the Nami SKU with the store's details once they are loaded
 * (Google Play's, or Amazon's as the Appstore's [Product] or as a [NamiAmazonProduct]), or with
 * product details side-loaded in their place.
 */
data class NamiSKU(
    val id: String,
    val skuId: String,
    val type: NamiSKUType,
    val productDetails: ProductDetails? = null,
    val namiAmazonProduct: NamiAmazonProduct? = null,
    val name: String? = null,
    val promoId: String? = null,
    val amazonProduct: Product? = null,
    val sideLoadProductDetails: NamiProductDetails? = null,
    /** The paywall's own smart-text values for this SKU, by name. */
    val variables: Map<String, Any?>? = null,
    val promoToken: String? = null,
    /** A featured SKU's buttons start out focused. */
    val featured: Boolean = false,
) {
    val hasSideLoadProductDetails: Boolean get() = sideLoadProductDetails != null

    companion object {
        /** The SKU with one of its store offers to buy. */
        fun create(namiSKU: NamiSKU, promoOfferID: String?, promoOfferToken: String?): NamiSKU =
            namiSKU.copy(promoId = promoOfferID, promoToken = promoOfferToken)

        fun create(sku: SkuInfo?, productDetails: ProductDetails?, amazonProduct: NamiAmazonProduct?): NamiSKU {
            val id = when (sku) {
                is SKU -> sku.skuRefId
                is PaywallSKU -> sku.skuRefId
                else -> sku?.skuId.orEmpty()
            }
            val name = when (sku) {
                is SKU -> sku.name
                is PaywallSKU -> sku.name
                else -> null
            }
            return NamiSKU(id, sku?.skuId.orEmpty(), sku?.skuType ?: NamiSKUType.UNKNOWN, productDetails, amazonProduct, name)
        }
    }
}

/**
 * A product group of a paywall, with its SKUs by store id.
 */
data class SkuMenu(
    val groupId: String?,
    val groupRefId: String?,
    val skuMap: Map<String, NamiSKU>?,
)

object SkuGroupMapper {
    fun toSkus(menu: SkuMenu): List<NamiSKU> = menu.skuMap?.values?.toList().orEmpty()
}
