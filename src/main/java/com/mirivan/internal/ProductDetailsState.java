/*
 * Holds a process-wide list of product details. It starts as Kotlin's read-only empty list, so it
 * must be replaced rather than added to.
 */
package com.mirivan.internal;

import com.mirivan.api.model.namiproductdetails.NamiProductDetails;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ProductDetailsState {
    public static List<NamiProductDetails> productDetails = CollectionsKt.emptyList();
}
