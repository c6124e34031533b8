/*
 * Runs the product search for one barcode on a background AsyncTask and passes the result to the
 * listener's onProductUpdated on the UI thread. The listener must also be an Activity, because it
 * is cast to one for the search call.
 */
package com.tordabex.products.scanner;

import android.app.Activity;
import android.os.AsyncTask;

import com.tordabex.ProductApi;
import com.tordabex.products.ProductModel;

/**
 * Class which handles product retrieval using Android {@link AsyncTask}.
 */
class AsyncProductLookup implements ProductLookup {

    /**
     * Callback used when a product information was retrieved.
     */
    private ProductUpdateListener callback;

    AsyncProductLookup(ProductUpdateListener callback) {
        this.callback = callback;
    }

    @Override
    public void lookupProduct(final String barcode) {
        new AsyncTask<String, Void, ProductModel>() {
            @Override
            protected ProductModel doInBackground(String... params) {
                ProductApi productApi = ProductApi.getInstance();
                return productApi.searchProduct((Activity) callback, params[0]);
            }

            @Override
            protected void onPostExecute(ProductModel result) {
                super.onPostExecute(result);
                // The barcode captured from lookupProduct, not the result, tells the listener
                // which list entry to replace.
                callback.onProductUpdated(barcode, result);
            }
        }.execute(barcode);
    }

}
