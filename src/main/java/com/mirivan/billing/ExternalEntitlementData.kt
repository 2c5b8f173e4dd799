/*
 * Holds a reference id plus optional lists of active purchases and related SKU ids, all nullable.
 */
package com.mirivan.billing

data class ExternalEntitlementData(
    val referenceId: String?,
    val activePurchases: List<String>?,
    val relatedSKUs: List<String>?
)
