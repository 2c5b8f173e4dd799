// Stand-in for Amazon Appstore IAP's PurchasingService: the Appstore, which isn't here. It answers unpaid: product data from its catalogue (none but the products a test puts in productsForSale), and a purchase that ends not paid (FAILED, as when the buyer leaves the Appstore's purchase dialog).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    /** The products the Appstore sells: none, unless a test puts some here. */
    public static final List<Product> productsForSale = new ArrayList<>();

    private static PurchasingListener listener;

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** Answers, later on the main thread as the Appstore does, with those of the SKUs that it sells. */
    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> found = new HashMap<>();
        for (Product product : productsForSale) {
            if (skus.contains(product.getSku())) found.put(product.getSku(), product);
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
        return requestId;
    }

    /** No payment can be made here: the purchase ends unpaid. */
    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED)));
        return requestId;
    }

    private static void answer(Runnable response) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(response);
    }
}
