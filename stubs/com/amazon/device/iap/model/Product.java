// Stand-in for Amazon Appstore IAP's Product: a product's details as the Appstore gives them.
package com.amazon.device.iap.model;

import java.util.List;

public final class Product {
    private final String sku;
    private final String productType;
    private final String smallIconUrl;
    private final String title;
    private final String description;
    private final String price;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;
    private final List<?> promotions;

    public Product(String sku, String productType, String smallIconUrl, String title, String description, String price, String subscriptionPeriod,
                   String freeTrialPeriod, List<?> promotions) {
        this.sku = sku;
        this.productType = productType;
        this.smallIconUrl = smallIconUrl;
        this.title = title;
        this.description = description;
        this.price = price;
        this.subscriptionPeriod = subscriptionPeriod;
        this.freeTrialPeriod = freeTrialPeriod;
        this.promotions = promotions;
    }

    public String getSku() { return sku; }

    /** "CONSUMABLE", "ENTITLED" or "SUBSCRIPTION". */
    public String getProductType() { return productType; }

    public String getSmallIconUrl() { return smallIconUrl; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getPrice() { return price; }

    /** "Monthly", "Quarterly", "Annually" and so on; empty for a product that is no subscription. */
    public String getSubscriptionPeriod() { return subscriptionPeriod; }

    public String getFreeTrialPeriod() { return freeTrialPeriod; }

    public List<?> getPromotions() { return promotions; }
}
