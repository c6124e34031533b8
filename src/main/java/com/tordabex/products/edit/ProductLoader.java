package com.tordabex.products.edit;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Loads a product and hands the listener either the response JSON or a failure.
 */
public interface ProductLoader {
    void loadProduct(Activity activity, long productId, ProductLoadListener productLoadListener);

    interface ProductLoadListener {
        void onProductLoaded(JSONObject response);

        void onLoadFailed();
    }
}
