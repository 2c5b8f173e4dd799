/*
 * Declares the billing operations an implementation supplies: starting and ending a connection,
 * listing purchases, launching a flow for a SKU and offer id, acknowledging, consuming, restoring
 * and handling purchases, and fetching SKU details. The three methods that take a Kotlin
 * Continuation and return Object follow Kotlin's suspending-function shape, so Java callers must
 * pass the continuation themselves.
 */
package com.mirivan.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.mirivan.api.model.Paywall2;
import com.mirivan.api.model.SKU;
import com.mirivan.paywall.NamiSKU;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface BillingManager2 {

    public void startConnection();

    public ArrayList getPurchases();

    public void endConnection();

    public void launchBillingFlow(Activity activity, String skuId, String offerId);

    public void acknowledgePurchase(NamiPurchase namiPurchase);

    public Object restorePurchases(Continuation<? super Unit> continuation);

    public Object handlePurchase(Purchase purchase, Continuation<? super BillingBase> continuation);

    public void consumePurchase(String purchaseToken);

    public Object fetchSkuDetails(List<? extends Paywall2> paywalls, List<SKU> skus, Continuation<? super Map<String, NamiSKU>> continuation);
}
