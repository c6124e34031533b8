package com.android.vending.billing;

/** Test helper: makes the billing stand-in report a SKU as owned (tests only; the app stays unpaid). */
public final class Purchases {

    private Purchases() {
    }

    public static void own(String sku) {
        BillingService.owned.put(sku, "test-token-" + sku);
    }

    public static void clear() {
        BillingService.owned.clear();
    }
}
