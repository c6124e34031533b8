/*
 * Reads one purchase reported by the billing service from its JSON text, keeping the product id as
 * the SKU and the purchase token.
 */
package com.tordabex.in_app_billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase the billing service reports, read from its JSON. */
public class Purchase {
    private final String sku;
    private final String token;

    /**
     * Both keys are required: getString throws JSONException when either is missing, so no
     * Purchase is made from partial JSON.
     */
    Purchase(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        sku = object.getString("productId");
        token = object.getString("purchaseToken");
    }

    String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ")";
    }
}
