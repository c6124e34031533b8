/*
 * Fetches product edit data as JSON from ProductApi on a background AsyncTask and delivers it to a
 * ProductLoadListener on the UI thread, with onLoadStarted before the request and onProductLoaded
 * after it. Only the latest load is tracked: each loadProduct call cancels the previous task
 * before starting a new one.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.os.AsyncTask;

import com.tordabex.ProductApi;

import org.json.JSONObject;
import timber.log.Timber;

public class ProductDataLoader implements ProductLoader {
    private AsyncTask<Void, Void, JSONObject> task;

    private static class LoadProductDataTask extends AsyncTask<Void, Void, JSONObject> {
        private Activity activity;
        private long productId;
        private ProductLoader.ProductLoadListener callback;

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // A positive id loads that product for editing; zero or a negative id requests the
            // data for a new product.
            if (this.productId > 0) {
                return ProductApi.getInstance().getProductToEdit(this.activity, this.productId);
            }
            return ProductApi.getInstance().getDataForNewProduct(this.activity);
        }

        @Override
        protected void onPreExecute() {
            this.callback.onLoadStarted();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            Timber.i("ProductEditFragmentDataLoadingInteractor - GetProductTask - result: " + json);
            this.callback.onProductLoaded(json);
        }

        private LoadProductDataTask(Activity activity, long productId, ProductLoader.ProductLoadListener callback) {
            this.activity = activity;
            this.productId = productId;
            this.callback = callback;
        }
    }

    @Override
    public void loadProduct(Activity activity, long productId, ProductLoader.ProductLoadListener callback) {
        AsyncTask<Void, Void, JSONObject> asyncTask = this.task;
        // A cancelled AsyncTask skips onPostExecute, so a superseded load never reaches
        // onProductLoaded.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        this.task = new LoadProductDataTask(activity, productId, callback);
        this.task.execute(new Void[0]);
    }
}
