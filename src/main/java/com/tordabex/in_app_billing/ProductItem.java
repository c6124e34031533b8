package com.tordabex.in_app_billing;

/** A row of the product list: a product, and the token of the user's purchase of it (or null). */
public class ProductItem {
    private final BillingProduct product;
    private final String token;

    private ProductItem(BillingProduct product, String token) {
        this.product = product;
        this.token = token;
    }

    public static ProductItem create(BillingProduct product, String token) {
        return new ProductItem(product, token);
    }

    public BillingProduct getProduct() {
        return product;
    }

    public boolean isOwned() {
        return token != null;
    }

    /** The store's title without the app's name in brackets at its end. */
    public static String getTitle(BillingProduct product) {
        String title = product.getTitle();
        int bracket = title.lastIndexOf(" (");
        return bracket > 0 && title.endsWith(")") ? title.substring(0, bracket) : title;
    }
}
