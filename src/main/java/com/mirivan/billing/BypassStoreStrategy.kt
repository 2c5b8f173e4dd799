/*
 * Implements BillingManager2 with no real store: purchases live in the session repository, a
 * bottom sheet stands in for the store's purchase screen, and SKU details are built only from
 * paywall and product-group models. getPurchases returns the first stored purchase carrying the
 * fixed bypass transaction id while it is unexpired, and deletes it once it has expired.
 * fetchSkuDetails fills StoreState.pendingRequests for each paywall, records any pending purchase
 * held by the store, then runs entitlement validation. handlePurchase accepts any purchase whose
 * SKU resolves to a non-empty id without calling a server, while acknowledge, consume, restore and
 * endConnection do nothing.
 */
package com.mirivan.billing

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.Purchase
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.api.ApiErrorResponse
import com.mirivan.api.ApiSuccessResponse
import com.mirivan.api.model.Paywall2
import com.mirivan.api.model.SKU
import com.mirivan.api.model.resolveProductGroups
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SkuMenu
import com.mirivan.paywall.SubscriptionPeriod
import com.mirivan.store.StoreState
import com.mirivan.util.extensions.getBasePricingPhase
import com.mirivan.util.extensions.toNamiPurchase
import java.util.Date

class BypassStoreStrategy : BillingManager2 {

    override fun acknowledgePurchase(namiPurchase: NamiPurchase) = Unit

    override fun getPurchases(): ArrayList<NamiPurchase> {
        val namiPurchases = arrayListOf<NamiPurchase>()

        // Bypass store purchases carry this fixed transaction identifier
        val activePurchase = Nami.refs.sessionRepository.value.loadPurchases().firstOrNull {
            it.transactionIdentifier == "BPS-GPA.0000-0000-0000-00000"
        }
        // A stored purchase with no expiry date is neither returned nor removed; an expiry equal
        // to the current millisecond still counts as active.
        activePurchase?.expires?.let { expiresDate ->
            if (expiresDate.time >= Date().time) {
                namiPurchases.add(activePurchase)
            } else {
                // Expired: clear the session and drop the purchase from the stored ones
                Nami.refs.store.value.clearSession()
                val purchaseRepository = Nami.refs.sessionRepository.value
                val purchases = purchaseRepository.loadPurchases().toMutableList()
                purchases.remove(activePurchase)
                // Writing the list back as a set also collapses any duplicate stored entries.
                purchaseRepository.savePurchases(purchases.toSet())
            }
        }
        NamiLog.debug("BypassStoreStrategy.activePurchases() complete. Returning ${namiPurchases.size} results")
        return namiPurchases
    }

    /**
     * With no client to connect, starting a connection only clears the store's session.
     */
    override fun startConnection() {
        Nami.refs.store.value.clearSession()
    }

    override fun launchBillingFlow(act: Activity, skuRefId: String, source: String?) {
        // Only a FragmentActivity can host the bottom sheet; any other Activity is logged and
        // nothing is shown.
        val activity = act as? FragmentActivity
        if(activity == null) {
            NamiLog.debug("Couldn't cast Activity to FragmentActivity. Can't launch purchase")
            return
        }

        val namiSKU = NamiPurchaseManager.getNamiSKUBySkuRefId(skuRefId)
        val pricingPhase = namiSKU.productDetails?.getBasePricingPhase()
        var formattedPrice = pricingPhase?.formattedPrice ?: "$0.00"
        // A missing pricing phase and a blank price both fall back to "$0.00", so the label and
        // the sheet always get a price string.
        if(formattedPrice.isBlank()) formattedPrice = "$0.00"


        // The billing period code picks the label resource, e.g. a period equal to
        // SubscriptionPeriod.ANNUAL.code gives nami_30_min; any other code, or no pricing phase at
        // all, gives nami_5_min.
        val periodMessageRes = when(pricingPhase?.billingPeriod) {
            SubscriptionPeriod.QUARTERLY.code -> R.string.nami_10_min
            SubscriptionPeriod.HALF_YEAR.code -> R.string.nami_15_min
            SubscriptionPeriod.ANNUAL.code -> R.string.nami_30_min
            else -> R.string.nami_5_min
        }

        val durationLabel = act.getString(periodMessageRes, formattedPrice)
        // The clear option shows only when an unexpired bypass purchase exists; this call also
        // deletes an expired one as a side effect.
        val shouldDisplayClearOption = getPurchases().isNotEmpty()
        val frag = PurchaseBottomSheet().apply {
            arguments = Bundle().apply {
                putString("bundle_key_sku_ref_id", skuRefId)
                putString("bundle_key_duration_label", durationLabel)
                putString("bundle_key_price", formattedPrice)
                putBoolean("bundle_key_clear_box_visible", shouldDisplayClearOption)
            }
        }
        frag.show(activity.supportFragmentManager, "a")
    }

    override fun consumePurchase(skuRefId: String) = Unit

    override suspend fun fetchSkuDetails(paywallModels: List<Paywall2>, productGroups: List<SKU>): Map<String, NamiSKU> {
        val allSkuDetails = mutableMapOf<String, NamiSKU>()
        val productGroupSkuDetails = mutableMapOf<String, NamiSKU>()

        paywallModels.forEach { paywallModel ->
            val paywallProductGroups = paywallModel.resolveProductGroups()
            val skuMenu = mutableListOf<SkuMenu>()
            paywallProductGroups.forEach { skuPair ->
                val skuWithIds = mutableMapOf<String, NamiSKU>()

                // Each product becomes a NamiSKU with no store details, keyed by skuRefId, so a
                // repeated skuRefId keeps only the last one built.
                skuPair.products?.forEach { sku ->
                    NamiSKU.create(sku, null, null).apply {
                        skuWithIds[sku.skuRefId] = this
                    }
                    // Copying the group's map on every product gives the same result as copying it
                    // once after the loop.
                    productGroupSkuDetails.putAll(skuWithIds)
                }
                skuMenu.add(SkuMenu(skuPair.id, skuPair.ref, skuWithIds))
            }
            // Menus are keyed by paywall id, so a later paywall with the same id replaces the
            // earlier menu.
            StoreState.pendingRequests[paywallModel.id] = skuMenu
        }

        allSkuDetails.putAll(productGroupSkuDetails)

        val campaignSkuDetails = BillingManager.loadProductGroups(paywallModels, productGroups)
        // Entries from loadProductGroups are added last and overwrite paywall entries with the
        // same skuRefId.
        allSkuDetails.putAll(campaignSkuDetails)


        // The pending purchase is recorded with source UNKNOWN before validate runs, so validation
        // already sees it.
        Nami.refs.store.value.getPendingPurchase()?.toPurchase()?.apply {
            val purchase = this
            Nami.refs.sessionRepository.value.recordPurchase(
                purchase,
                purchase.toNamiPurchase(NamiPurchaseSource.UNKNOWN, null)
            )
        }
        NamiEntitlementManager.validate()
        return allSkuDetails
    }

    override suspend fun handlePurchase(purchase: Purchase): BillingBase {
        // Only the first product id is used; a purchase with an empty products list throws here.
        val skuRefId = purchase.products[0]
        val namiSku = NamiPurchaseManager.getNamiSKUBySkuRefId(skuRefId)
        // A null or empty SKU id fails as "Sku Id is empty".
        if ((namiSku.id ?: "").isNotEmpty()) {
            // Success is returned without any server check, carrying an empty response body.
            return ValidateGooglePurchaseSuccess(namiSku.type, purchase, ApiSuccessResponse(""))
        }
        NamiLog.warn("Found a bypass store purchase using sku $skuRefId " +
                "which is not configured in the Nami Control Center for this appPlatformId.")
        return ValidatePurchaseFailure(ApiErrorResponse("Sku Id is empty"))
    }

    override suspend fun restorePurchases() = Unit

    override fun endConnection() = Unit
}
