package com.tordabex.products.edit;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Loads a product. The listener hears when the load starts, then gets the response JSON (null when
 * the load failed).
 */
public interface ProductLoader {
    void loadProduct(Activity activity, long productId, ProductLoadListener productLoadListener);

    interface ProductLoadListener {
        void onProductLoaded(JSONObject response);

        void onLoadStarted();
    }
}
