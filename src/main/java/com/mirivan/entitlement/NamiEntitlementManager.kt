package com.mirivan.entitlement

import com.mirivan.Nami
import com.mirivan.api.model.ActiveEntitlement
import com.mirivan.billing.NamiPurchase
import com.mirivan.store.StoreState
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * An entitlement the app grants: its reference and the SKUs and purchases behind it.
 */
data class NamiEntitlement(
    val referenceId: String,
    val relatedSKUs: List<String> = emptyList(),
    val activePurchases: List<NamiPurchase> = emptyList(),
)

/**
 * The user's active entitlements, as the server last told them.
 */
object NamiEntitlementManager {

    private var activeEntitlements: List<ActiveEntitlement> = emptyList()
    private var activeEntitlementsHandler: ((List<NamiEntitlement>) -> Unit)? = null

    fun registerActiveEntitlementsHandler(handler: (List<NamiEntitlement>) -> Unit) {
        activeEntitlementsHandler = handler
    }

    /** The active entitlements. */
    fun active(): List<NamiEntitlement> = activeEntitlements.map { it.toNamiEntitlement() }

    /** Every entitlement the app's SKUs grant. */
    fun available(): List<NamiEntitlement> =
        StoreState.skus.orEmpty()
            .flatMap { sku -> sku.entitlements.orEmpty().map { it.referenceId to sku.skuId } }
            .groupBy({ it.first }, { it.second })
            .map { (ref, skus) -> NamiEntitlement(ref, skus) }

    /** Asks the server for the active entitlements again. */
    fun validate() {
        GlobalScope.launch {
            Nami.refs.subscriptionRepository.value.fetchActiveEntitlements(Nami.refs.getAppId())
        }
    }

    /** The references of the entitlements the purchase's SKU grants. */
    internal fun activateEntitlementByPurchase(purchase: NamiPurchase, fromProxy: Boolean = false): List<String> =
        StoreState.skus.orEmpty()
            .firstOrNull { it.skuId == purchase.skuId }
            ?.entitlements.orEmpty()
            .map { it.referenceId }

    internal fun invokeActiveEntitlementsHandler(entitlements: List<ActiveEntitlement>) {
        activeEntitlements = entitlements
        activeEntitlementsHandler?.invoke(active())
    }

    private fun ActiveEntitlement.toNamiEntitlement() = NamiEntitlement(
        referenceId,
        StoreState.skus.orEmpty().filter { sku -> sku.entitlements.orEmpty().any { it.referenceId == referenceId } }.map { it.skuId }
    )
}
