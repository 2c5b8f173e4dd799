/*
 * Grants a purchase locally, without any store transaction. createProxyPurchase builds a
 * Play-style purchase JSON with an expiry and saves it through the store. It then converts it to a
 * billing Purchase, records it in the session repository, activates entitlements from it and
 * passes the results to the optional callback. Last, it posts validateEntitlements to the main
 * looper at the expiry time, so entitlements are checked again once the proxy lapses.
 */
package com.mirivan.billing

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.Purchase
import com.mirivan.Nami
import com.mirivan.entitlement.NamiEntitlementManager
import com.mirivan.internal.NamiLog
import com.mirivan.paywall.NamiPurchaseSource
import com.mirivan.paywall.NamiSKU
import com.mirivan.paywall.SubscriptionPeriod
import com.mirivan.util.DateUtils
import com.mirivan.util.extensions.getBasePricingPhase
import org.json.JSONObject
import java.util.Date

/**
 * Runs the entitlement manager's validation; createProxyPurchase schedules this for the moment the
 * proxy purchase expires.
 */
internal fun validateEntitlements() {
    NamiEntitlementManager.validate()
}

// Handles Proxying of internal purchase, with a short expiry when Store is in Bypass mode
internal fun createProxyPurchase(
    nSku: NamiSKU,
    appPackageName: String,
    skuRefId: String,
    purchaseSource: NamiPurchaseSource,
    expirationDate: Date?,
    onPurchase: ((NamiPurchase, Purchase, List<String>) -> Unit)?
) {
    val basePricingPhase = nSku.productDetails?.getBasePricingPhase()
    // Chooses a lifetime in milliseconds from the base pricing phase's billing period. A null
    // product, a null phase or an unmatched period falls back to 300000 ms. For example, an annual
    // period gives 1800000 ms, so in bypass mode the proxy lasts 30 minutes.
    val entitlementDuration = when(basePricingPhase?.billingPeriod) {
        SubscriptionPeriod.WEEKLY.code, SubscriptionPeriod.MONTHLY.code -> 300000 //5m
        SubscriptionPeriod.QUARTERLY.code -> 600000 //10m
        SubscriptionPeriod.HALF_YEAR.code -> 900000 //15m
        SubscriptionPeriod.ANNUAL.code -> 1800000 //30m
        else -> 300000 // 5m
    }

    val proxyExpireTime = Date().time + entitlementDuration
    val finalExpireTime = if (Nami.refs.settings.bypassStore) {
        // If in bypass mode, expire after the entitlement duration for the billing period
        proxyExpireTime
    } else {
        // Outside bypass mode the caller's expirationDate is used; if it is null, twice the
        // current epoch milliseconds is used instead, which lies far in the future.
        expirationDate?.time ?: (2 * Date().time)
    }

    // The keys follow the Play Billing purchase JSON so that toPurchase can parse them; productId
    // holds skuRefId, and the orderId carries an extra prefix in bypass mode.
    val fakePurchaseObject = JSONObject().apply {
        put("orderId", if (Nami.refs.settings.bypassStore) "BPS-GPA.0000-0000-0000-00000" else "GPA.0000-0000-0000-00000")
        put("packageName", appPackageName)
        put("productId", skuRefId)
        put("purchaseTime", Date().time)
        put("purchaseState", 1)
        put("purchaseToken", "PROXY_TOKEN")
        put("autoRenewing", true)
        put("acknowledged", false)
        put("sku", nSku.skuId)
        put("expires", finalExpireTime)
    }.toString()

    val proxyPurchase = ProxyPurchase(fakePurchaseObject, finalExpireTime, purchaseSource)
    // The proxy is saved before conversion, so it stays stored even when toPurchase returns null.
    Nami.refs.store.value.savePurchase(proxyPurchase)
    val fakePurchase = proxyPurchase.toPurchase()
    if (fakePurchase != null) {
        // products[0] comes from the productId key, so this looks up the SKU by skuRefId.
        val skuRef = fakePurchase.products[0]
        val sku = NamiPurchaseManager.getNamiSKUBySkuRefId(skuRef);
        val fakeNamiPurchase = NamiPurchase(
            0,
            Date(finalExpireTime),
            purchaseSource,
            sku.skuId,
            sku.id,
            fakePurchase.orderId,
            "BPSzzzzzzzzzzzzzzzzzzzz.ZZ-BPSzzzzzzzzzzzzzzzzzzzzzzzzzzzzZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZzzzzzzzzzzzzzzzzzzzzzzzzzzzz_bpsZZZZZ_bpsZZZZZZZZZZZZZZZZZZZZZZ_1BPSzzzzzzzzzzzzzzzzzz",
            sku.productDetails?.description,
            sku
        )
        Nami.refs.sessionRepository.value.recordPurchase(fakePurchase, fakeNamiPurchase)
        // The entitlement ids returned here become the callback's third argument.
        val ents = NamiEntitlementManager.activateEntitlementByPurchase(fakeNamiPurchase, true)
        onPurchase?.invoke(fakeNamiPurchase, fakePurchase, ents)
    } else {
        NamiLog.debug("Failed to convert Proxy Purchase to Google Play Billing Purchase object")
    }

    // Schedule Entitlement Validation at expiry interval
    val expiresAtDelay = finalExpireTime - Date().time
    NamiLog.debug("Scheduling entitlement validation in ${DateUtils.formatMillis(expiresAtDelay)}")
    // The delay is measured after the work above, so it is slightly shorter than the chosen
    // duration. An expirationDate that has already passed gives a negative delay, and the Handler
    // then runs the validation as soon as it can.
    Handler(Looper.getMainLooper()).postDelayed({validateEntitlements()}, expiresAtDelay )

    NamiLog.debug("Proxy purchase to expire in ${DateUtils.formatMillis(expiresAtDelay)}")
}
