package com.tordabex.products.edit;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Saves product JSON together with its enabled flag. The listener hears when the save starts, then
 * gets the response (null when the save failed).
 */
public interface ProductSaver {
    void saveProduct(Activity activity, JSONObject product, boolean enabled, ProductSaveListener productSaveListener);

    interface ProductSaveListener {
        void onProductSaved(JSONObject response);

        void onSaveStarted();
    }
}
