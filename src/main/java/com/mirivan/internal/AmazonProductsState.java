/*
 * Holds process-wide mutable static state: a product list that starts empty and a flag that starts
 * true.
 */
package com.mirivan.internal;

import com.mirivan.api.model.namiamazonproducts.NamiAmazonProduct;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class AmazonProductsState {
    public static List<NamiAmazonProduct> amazonProducts = CollectionsKt.emptyList();
    public static boolean amazonEnabled = true;
}
