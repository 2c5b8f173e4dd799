/*
 * Resolves a promotion by reference: empty picks the first, "2" picks index 2, non-numeric or
 * out-of-range gives null.
 */
package com.mirivan.api.model.namiamazonproducts

public fun NamiAmazonProduct.getPromotionByReference(referenceId: String): Promotion? {
  return if (referenceId.isEmpty()) {
    originalJson.promotions?.firstOrNull()
  } else {
    referenceId.toIntOrNull()?.let { integerId ->
      originalJson.promotions?.getOrNull(integerId)
    }
  }
}
