/*
 * Defines two categories, each pairing a name with a single-tag list. SESSION maps to "Usage" with
 * ["AppUse"], and PAYWALL maps to "PaymentSolicitation" with ["paywall"].
 */
package com.mirivan.rfv;

import java.util.List;

import kotlin.collections.CollectionsKt;

public enum EventCategory {
    SESSION("Usage", CollectionsKt.listOf("AppUse")),
    PAYWALL("PaymentSolicitation", CollectionsKt.listOf("paywall"));
    
    public final String categoryName;
    public final List<String> tags;

    EventCategory(String categoryName, List<String> tags) {
        this.categoryName = categoryName;
        this.tags = tags;
    }
}
