/*
 * Exposes a SKU's identifier string and its NamiSKUType.
 */
package com.mirivan.api.model.sku;

import com.mirivan.paywall.NamiSKUType;

public interface SkuInfo {
    String getSkuId();

    NamiSKUType getSkuType();
}
