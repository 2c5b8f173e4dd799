/*
 * Shows one SKU, found by the ref id in the fragment's arguments, and turns the subscribe tap into
 * a proxy purchase. The arguments are read in onViewCreated: the ref id, the duration label and
 * whether the clear box is shown. On a tap, the handler can first clear the session and saved
 * bypass purchase. It then picks the purchase source, calls createProxyPurchase, and dismisses the
 * sheet.
 */
package com.mirivan.billing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.billingclient.api.BillingClient
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mirivan.Nami
import com.mirivan.R
import com.mirivan.databinding.SubscriptionDetailsBinding
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.store.StoreState

/**
 * The bypass store's purchase sheet: the SKU and how long its purchase lasts, bought without the
 * store as a proxy purchase (see [createProxyPurchase]). Its box, shown when a bypass purchase is
 * held, clears that purchase first.
 */
class PurchaseBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.subscription_details, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        // A missing ref id becomes an empty string, which is still looked up and used as the name
        // fallback.
        val skuRefId = args.getString("bundle_key_sku_ref_id").orEmpty()
        val sku = NamiPurchaseManager.getNamiSKUBySkuRefId(skuRefId)
        val binding = SubscriptionDetailsBinding.bind(view)
        binding.appName.text = view.context.applicationInfo.loadLabel(view.context.packageManager)
        binding.fakeSkuName.text = sku.name ?: skuRefId
        binding.duration.text = args.getString("bundle_key_duration_label")
        val clearBox = binding.clearBypassStorePurchaseCheckBox
        // Bundle.getBoolean gives false for a missing key, so the box stays hidden unless the
        // caller asks for it.
        clearBox.visibility = if (args.getBoolean("bundle_key_clear_box_visible")) View.VISIBLE else View.GONE
        binding.subscribeButton.setOnClickListener {
            // Clearing runs before createProxyPurchase, so the purchase made below is never
            // removed by this filter.
            if (clearBox.isChecked) {
                Nami.refs.store.value.clearSession()
                val purchases = Nami.refs.sessionRepository.value
                // Only saved purchases with this exact transaction identifier are dropped; the
                // rest are saved back as a set, so duplicates collapse.
                purchases.savePurchases(purchases.loadPurchases().filterNot { it.transactionIdentifier == "BPS-GPA.0000-0000-0000-00000" }.toSet())
            }
            // CAMPAIGN while StoreState holds a current paywall, otherwise MARKETPLACE.
            val source = if (StoreState.currentPaywall != null) NamiPurchaseSource.CAMPAIGN else NamiPurchaseSource.MARKETPLACE
            createProxyPurchase(sku, view.context.packageName, skuRefId, source, null) { namiPurchase, _, _ ->
                NamiPurchaseManager.notify(NamiPurchaseState.PURCHASED, null, listOf(namiPurchase))
                // Listeners hear PURCHASED first, then a successful result is published with code
                // OK and no message.
                NamiPurchaseCompleteResult(true, BillingClient.BillingResponseCode.OK, null, namiPurchase).publishResult()
            }
            // Runs right after createProxyPurchase is called, whatever the callback does.
            dismiss()
        }
    }
}
