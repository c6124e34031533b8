/*
 * Sends product JSON to ProductApi on a background AsyncTask and reports to a ProductSaveListener
 * on the UI thread, with onSaveStarted before the call and onProductSaved with the response after
 * it. Each saveProduct call starts its own task, and none is kept or cancelled.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.os.AsyncTask;

import com.tordabex.ProductApi;
import com.tordabex.utils.Logger;

import org.json.JSONObject;

public class ProductDataSaver implements ProductSaver {

    private static class SaveProductDataTask extends AsyncTask<JSONObject, Void, JSONObject> {
        private Activity activity;
        private boolean isNew;
        private ProductSaver.ProductSaveListener callback;

        @Override
        protected JSONObject doInBackground(JSONObject... objects) {
            // isNew picks addProduct; otherwise the same JSON goes to updateProduct. Only the
            // first JSON argument is sent.
            if (isNew) {
                return ProductApi.getInstance().addProduct(activity, objects[0]);
            }
            return ProductApi.getInstance().updateProduct(activity, objects[0]);
        }

        @Override
        protected void onPreExecute() {
            this.callback.onSaveStarted();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            Logger.log("ProductEditFragmentDataSavingInteractor - SaveProductMainDataTask - result: " + json);
            this.callback.onProductSaved(json);
        }

        private SaveProductDataTask(Activity activity, boolean isNew, ProductSaver.ProductSaveListener callback) {
            this.activity = activity;
            this.isNew = isNew;
            this.callback = callback;
        }
    }

    @Override
    public void saveProduct(Activity activity, JSONObject json, boolean isNew, ProductSaver.ProductSaveListener callback) {
        new SaveProductDataTask(activity, isNew, callback).execute(new JSONObject[]{json});
    }
}
