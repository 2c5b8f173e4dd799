package com.mirivan.billing

/**
 * Data class, so equality and copy cover all three fields. errorMsg may be null.
 */
internal data class NamiPurchaseResponseHandlerData(val activePurchases: List<NamiPurchase>,
                                                    val namiPurchaseState: NamiPurchaseState,
                                                    val errorMsg: String?)
