package com.mirivan.paywall.smarttext;

import kotlin.math.MathKt;

public final class DiscountPercent {
    // Percentage saved compared with the reference price scaled to the same number of periods.
    public static final String formatDiscount(Double price, Integer periods, Double referencePrice, Integer referencePeriods) {
        if (price == null || periods == null || referencePrice == null || referencePeriods == null) {
            return null;
        }
        // Example: price 50 over 12 periods, against 10 for 1 period, gives 1 - 50/120, shown as
        // "58%".
        return MathKt.roundToInt((1 - (price.doubleValue() / ((referencePrice.doubleValue() / referencePeriods.intValue()) * periods.intValue()))) * 100) + "%";
    }
}
