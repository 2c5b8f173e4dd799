package com.mirivan.paywall.smarttext

import com.mirivan.paywall.NamiSKU

/**
 * Helper that resolves SKU reference strings into concrete
 * [NamiSKU] values.
 *
 * Lookup strategy:
 *  1. If [referenceId] is a 1-based numeric index within [skus], treat it as a
 *     position in [skus] (offset by one). For example, `"1"` resolves to the first SKU.
 *  2. Otherwise, fall back to a [NamiSKU.skuId] equality match.
 *  3. Returns `null` if neither path matches.
 */
object SkuLookup {

    fun findSkuByReference(referenceId: String, skus: List<NamiSKU>): NamiSKU? {
        // References are 1-based, so "1" becomes index 0. Non-numeric text gives null and goes to
        // the skuId match.
        val numericIndex = referenceId.toIntOrNull()?.minus(1)

        // A number past the list end falls back to skuId, e.g. with three SKUs "4" matches skuId
        // "4".
        if (numericIndex == null || numericIndex > skus.size - 1) {
            return skus.firstOrNull { it.skuId == referenceId }
        }

        // "0" or negatives give an index below zero, so this returns null without trying skuId.
        return skus.getOrNull(numericIndex)
    }

}
