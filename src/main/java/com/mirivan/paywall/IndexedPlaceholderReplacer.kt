package com.mirivan.paywall

/**
 * Fills an indexed SKU placeholder such as ${sku.0.price} from the SKU at that index; a SKU that
 * isn't there, or a value that isn't a String, leaves the placeholder as it was.
 */
class IndexedPlaceholderReplacer(private val skus: List<NamiSKU>) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val (_, index, variableName) = match.destructured
        val sku = skus.getOrNull(index.toInt()) ?: return match.value
        return sku.getValue(sku.name ?: sku.skuId, variableName, "", skus) as? String ?: match.value
    }
}
