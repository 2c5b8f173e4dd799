package com.mirivan.api.model

/**
 * First SKU with matching refId (or store id, as the Play purchase flow passes it) wins; no match or null lists give empty.
 */
fun skuEntitlements(skuRefId: String, skus: List<SKU>?): List<String> =
    skus?.firstOrNull { it.skuRefId == skuRefId || it.skuId == skuRefId }
        ?.entitlements?.map { it.referenceId } ?: emptyList<String>()
