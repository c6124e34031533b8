/*
 * Searches the server for products matching the scanned barcodes, one 25-item page per load call.
 * It keeps the barcode list that the fragment fills and the product list that the fragment
 * displays, and runs each request on an AsyncTask through ModuleConnector. Before a request for a
 * later page it appends a null placeholder row. Afterwards it removes that row, shows the server
 * total through ProductsCountView and appends the parsed products. The view must be a
 * BarcodeSearchFragment, because the result handler casts it to one.
 */
package com.tordabex.products.barcode;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.products.ProductModel;
import com.tordabex.ui.base.BasePresenter;
import com.tordabex.ui.base.BaseView;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.tordabex.utils.ErrorLogger;

public class BarcodeSearchPresenter extends BasePresenter {

    /**
     * Created lazily by getProducts; a null entry at the end marks a loading row for a later page.
     */
    private List<ProductModel> products;
    /**
     * Filled by the fragment after each scan; load sends every entry in one request.
     */
    private List<String> barcodes = new ArrayList<>();

    public BarcodeSearchPresenter(BaseView view) {
        super(view);
    }

    private String joinBarcodes() {
        StringBuilder joined = new StringBuilder();
        // Puts a pipe between entries: 111, 222 and 333 give 111|222|333, and an empty list gives
        // an empty string.
        for (int i = 0, len = barcodes.size(), lastIndex = len - 1; i < len; i++) {
            joined.append(barcodes.get(i));
            if (i < lastIndex) {
                joined.append("|");
            }
        }
        return joined.toString();
    }

    @Override
    public void load() {
        // A new request is skipped while an earlier one is still running, unless page is 0.
        if (null != loadTask) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED && page > 0) {
                return;
            }
        }
        // With no scanned barcode there is nothing to search.
        if (barcodes.isEmpty()) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("call_function", "search_products");
        params.put("show", String.valueOf(25));
        if (!joinBarcodes().isEmpty()) {
            params.put("val", joinBarcodes());
            // When compareVersions ranks the connection's version at or above 1.7, ISBN is
            // searched as well.
            if (StringUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getVersion(), "1.7") >= 0) {
                params.put("params", "ean13|upc|isbn");
            } else {
                params.put("params", "ean13|upc");
            }
        }

        // Thumbnails are requested only when the connection's showProductThumbs is 1.
        if (1 != MainApp.getInstance().getCurrentConnection().showProductThumbs) {
            params.put("without_thumbnails", "1");
        }

        // page is advanced before sending, and the error path in onPostExecute rolls it back so a
        // retry asks for the same page.
        page += 1;
        params.put("page", String.valueOf(page));

        loadTask = new AsyncTask<RequestParams, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(RequestParams... params) {
                ModuleConnector connector = new ModuleConnector();
                connector.setModule(MainApp.getInstance().getCurrentConnection());
                connector.setParams(params[0]);
                connector.setShowErrorDialog(true);
                return connector.execute();
            }

            @Override
            protected void onPreExecute() {
                view.hideRefreshing();
                // The first page prepares the view; on later pages with products already shown, a
                // null placeholder is appended and the view inserts it as its last row.
                if (page == 1) {
                    view.prepareFirstPage();
                }
                view.showProgress();
                if (products.size() > 0 && page > 1) {
                    products.add(null);
                    view.onItemAdded();
                }
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                view.hideProgress();
                // Errors are handled before the cancellation and view checks: the progress row is
                // removed, page is restored and the loading state reports the failure.
                if (response.hasError()) {
                    removeProgressRow(products);
                    page -= 1;
                    loadingState.showError(ErrorHandler.getInstance().getMessage(response.errorCode));
                    loadingState.onLoadFailed();
                    return;
                }
                if (isCancelled()) {
                    return;
                }
                // Results are dropped when the fragment is detached or the view is no longer
                // active.
                if (((BarcodeSearchFragment) view).getActivity() == null) {
                    return;
                }
                if (!view.isActive()) {
                    return;
                }
                // Removes the trailing placeholder added in onPreExecute before the new products
                // are appended.
                if (products.size() > 0 && page > 1) {
                    if (products.get(products.size() - 1) == null) {
                        products.remove(products.size() - 1);
                        view.notifyItemRemoved();
                    }
                }
                updateCount(response.json);
                addProducts(response.json);
            }
        };

        loadTask.execute(params);
    }

    public List<ProductModel> getProducts() {
        if (products == null) {
            products = new ArrayList<>();
        }
        return products;
    }

    public List<String> getBarcodes() {
        return barcodes;
    }

    @Override
    public void reset() {
        // Clears the products and shows a count of 0, but leaves the barcodes and page untouched.
        getProducts().clear();
        view.refreshList();
        ((ProductsCountView) view).setCount("0");
    }

    private void addProducts(final JSONObject data) {
        // Missing data, or an empty products array, shows the empty view only on the first page;
        // on later pages the current list stays.
        if (data == null) {
            if (page == 1) {
                view.showEmptyView();
            }
            return;
        }
        JSONArray productsJson = data.optJSONArray("products");
        if (productsJson != null && productsJson.length() > 0) {
            // Each product is mapped separately with Gson, so a malformed entry is logged and
            // skipped without dropping the others.
            Gson mapper = new Gson();
            for (int i = 0, len = productsJson.length(); i < len; i++) {
                try {
                    String jsonString = productsJson.getJSONObject(i).toString();
                    ProductModel product = mapper.fromJson(jsonString, ProductModel.class);
                    products.add(product);
                } catch (JSONException | NumberFormatException | JsonSyntaxException e) {
                    ErrorLogger.log(e);
                }
            }
            view.refreshList();
            // In two-pane mode the view is also asked to reload, and the fragment's implementation
            // of that does nothing.
            if (MainApp.getInstance().isTwoPane()) {
                view.reloadIfNotEmpty();
            }
        } else if (page == 1) {
            view.showEmptyView();
        }
    }

    private void updateCount(JSONObject data) {
        if (data == null) {
            return;
        }
        // The total comes from products_count, which defaults to 0 when absent, and is stored in
        // the inherited totalCount before it is shown.
        totalCount = StringUtils.toInt(data.optString("products_count", "0"));
        ((ProductsCountView) view).setCount(String.valueOf(totalCount));
    }
}
