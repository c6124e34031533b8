// Stand-in for the store's in-app billing service (the store can't be had here), and it answers
// unpaid: an in-process service that lists the app's products with their titles and prices, owns
// nothing for the user, and has no payment screen, so every purchase ends as cancelled.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String PURCHASE_DATA_LIST = "PURCHASE_DATA_LIST";
    public static final String PURCHASE_DATA = "PURCHASE_DATA";
    public static final String BUY_INTENT = "BUY_INTENT";

    /** The store's list of the app's products: sku, type, name, description, price, billed count. */
    private static final String[][] CATALOGUE = {
            {"product_edit_lifetime", TYPE_INAPP, "Add and edit products", "Add and edit products, paid once", "$9.99", "1"},
            {"product_edit_subscription", TYPE_SUBS, "Add and edit products (subscription)", "Add and edit products, billed every month", "$1.99", "1"},
            {"disable_ads", TYPE_INAPP, "Disable ads", "Hide the ads", "$2.99", "1"},
    };

    /** SKU -> purchase token of what the user owns. Nothing outside the tests fills it: unpaid. */
    static final Map<String, String> owned = new HashMap<>();

    private final String appLabel;

    public BillingService(Context context) {
        appLabel = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public int isBillingSupported(String type) {
        return TYPE_INAPP.equals(type) || TYPE_SUBS.equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
    }

    /** The details, as JSON, of the listed SKUs of the given type that the store sells. */
    public Bundle getSkuDetails(String type, List<String> skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String[] p : CATALOGUE) {
            if (p[1].equals(type) && skus.contains(p[0])) {
                details.add(json("productId", p[0], "type", p[1], "title", p[2] + " (" + appLabel + ")",
                        "name", p[2], "description", p[3], "price", p[4], "billed_count", p[5]));
            }
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList(DETAILS_LIST, details);
        return answer;
    }

    /** The user's purchases of the given type, as JSON. */
    public Bundle getPurchases(String type) {
        ArrayList<String> purchases = new ArrayList<>();
        for (String[] p : CATALOGUE) {
            if (p[1].equals(type) && owned.containsKey(p[0])) {
                purchases.add(json("productId", p[0], "type", p[1], "purchaseToken", owned.get(p[0])));
            }
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList(PURCHASE_DATA_LIST, purchases);
        return answer;
    }

    /**
     * Where the store would answer an intent of its payment screen (BUY_INTENT), this stand-in has
     * none, so a product on sale ends as cancelled by the user.
     */
    public Bundle getBuyIntent(String sku, String type, String developerPayload) {
        for (String[] p : CATALOGUE) {
            if (p[0].equals(sku) && p[1].equals(type)) {
                return answer(owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
            }
        }
        return answer(RESULT_ITEM_UNAVAILABLE);
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, code);
        return bundle;
    }

    private static String json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
