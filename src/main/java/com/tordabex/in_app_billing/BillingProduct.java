package com.tordabex.in_app_billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product the billing service sells, read from its JSON details. The store's title ends with the
 * app's name in brackets; the name is the title without it.
 */
public class BillingProduct {
    private final String sku;
    private final String type;
    private final String title;
    private final String name;
    private final String price;
    private final int billedCount;
    private String description;

    BillingProduct(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.getString("productId");
        type = object.getString("type");
        title = object.optString("title");
        name = object.optString("name");
        description = object.optString("description");
        price = object.optString("price");
        billedCount = object.optInt("billed_count");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public int getBilledCount() {
        return billedCount;
    }

    /** The message is shown where the description would be. */
    public void setMessage(String message) {
        description = message;
    }
}
