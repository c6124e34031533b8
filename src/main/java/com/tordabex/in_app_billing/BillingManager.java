/*
 * Holds one billing inventory: products keyed by SKU in the order they were added, and the user's
 * purchases keyed by SKU. Adding a second entry with the same SKU replaces the first.
 */
package com.tordabex.in_app_billing;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The inventory the billing service reported: the products on sale and the user's purchases. */
public class BillingManager {
    private final Map<String, BillingProduct> products = new LinkedHashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, BillingProduct> getProducts() {
        return products;
    }

    public BillingProduct getProduct(String sku) {
        return products.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addProduct(BillingProduct product) {
        products.put(product.getSku(), product);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
