/*
 * Holds one product line of an order. There are no setters, so the ids stay 0 and the text fields
 * stay null until code in the same package assigns them.
 */
package com.PelvaVel.MobileAssistant.orders;

import android.text.Html;

/**
 * class is responsible for storing received data for a single product.
 */
public class OrderProductModel {

    int id_order = 0;
    int product_id = 0;
    String product_quantity = null;
    String product_price = null;
    String wholesale_price = null;
    String sku = null;
    String product_name = null;
    String type_id = null;
    String model = null;

    public int getId_order() {
        return id_order;
    }

    public int getProduct_id() {
        return product_id;
    }

    /**
     * Name and price are converted from HTML to plain text before they are returned.
     */
    public String getProduct_name() {
        return String.valueOf(Html.fromHtml(product_name));
    }

    public String getProduct_price() {
        return String.valueOf(Html.fromHtml(product_price));
    }

    public String getProduct_quantity() {
        return product_quantity;
    }

    public String getSku() {
        return sku;
    }

    /**
     * A missing wholesale price gives an empty string; a present one is HTML-decoded like name and
     * price.
     */
    public String getWholesale_price() {
        if (wholesale_price != null)
            return String.valueOf(Html.fromHtml(wholesale_price));
        else
            return "";
    }
}
