/*
 * Loads one cart's details from the current connection and drives the detail view with the result.
 * setCartModel is the entry point. refresh runs an AsyncTask whose onPreExecute blanks the view
 * through load(). On success the task parses "cart_info" into cartModel, renders it with showCart,
 * and then parses "cart_products" for the products tab. selectedId records which connection a
 * request was made for, so a later setCartModel can tell when the account has changed.
 */
package com.tordabex.abandoned_carts.details;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.tordabex.MainApp;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.products.ProductModel;
import com.tordabex.ui.detail.BaseDetailLoader;
import com.tordabex.utils.DateUtils;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

class AbandonedCartDetailsPresenter extends BaseDetailLoader {

    private AbandonedCartModel cartModel;

    AbandonedCartDetailsPresenter(AbandonedCartDetailsView view) {
        super(view);
    }

    private void showCart() {
        showSummary();

        // Every contact row is hidden only when all three fields are null. Otherwise all rows are
        // shown, then each one is hidden again if its value is null or "". For example, phone "",
        // email "a@b" and registered null leave only the email and customer rows visible.
        if (cartModel.getAccount_registered() == null && cartModel.getPhone() == null && cartModel.getEmail() == null) {
            ((AbandonedCartDetailsView) view).hideContainers();

        } else {
            ((AbandonedCartDetailsView) view).showContainers();
            ((AbandonedCartDetailsView) view).setEmailText(cartModel.getEmail());
            ((AbandonedCartDetailsView) view).setRegisteredText(cartModel.getAccount_registered());
            ((AbandonedCartDetailsView) view).setCustomerText(cartModel.getCustomer());

            if (TextUtils.isEmpty(cartModel.getPhone())) {
                ((AbandonedCartDetailsView) view).hidePhoneContainer();
            } else {
                ((AbandonedCartDetailsView) view).showPhoneContainer();
            }
            if (TextUtils.isEmpty(cartModel.getAccount_registered())) {
                ((AbandonedCartDetailsView) view).hideRegisteredContainer();
            } else {
                ((AbandonedCartDetailsView) view).showRegisteredContainer();
            }
            if (TextUtils.isEmpty(cartModel.getEmail())) {
                ((AbandonedCartDetailsView) view).hideEmailContainer();
            } else {
                ((AbandonedCartDetailsView) view).showEmailContainer();
            }
            ((AbandonedCartDetailsView) view).setPhoneText(cartModel.getPhone());
        }

    }

    /**
     * Each header field is written only when it is non-null, so a null value leaves the earlier
     * text in place. Total and customer go through StringUtils.fromHtml, and the customer text
     * becomes the subtitle.
     */
    private void showSummary() {
        if (cartModel == null) {
            return;
        }
        if (cartModel.getDate_add() != null) {
            ((AbandonedCartDetailsView) view).setDateText(DateUtils.formatDate(cartModel.getDate_add()));
        }
        if (cartModel.getCart_total() != null) {
            ((AbandonedCartDetailsView) view).setTotalText(StringUtils.fromHtml(cartModel.getCart_total()));
        }
        if (cartModel.getCustomer() != null) {
            ((AbandonedCartDetailsView) view).setSubtitle(StringUtils.fromHtml(cartModel.getCustomer()));
        }
        if (cartModel.getId_cart() != null) {
            ((AbandonedCartDetailsView) view).setIdText(cartModel.getId_cart());
        }
    }

    @Override
    public void load() {
        ((AbandonedCartDetailsView) view).clearProducts();
        ((AbandonedCartDetailsView) view).setPhoneText("");
        ((AbandonedCartDetailsView) view).setEmailText("");
        ((AbandonedCartDetailsView) view).setRegisteredText("");
        ((AbandonedCartDetailsView) view).setCustomerText("");
        ((AbandonedCartDetailsView) view).setPhoneText("");
        ((AbandonedCartDetailsView) view).hideContainers();
    }

    @Override
    public void refresh() {
        // A running task is cancelled first, so only the newest request can update the view. The
        // request asks for page 1 with 25 products per page.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        RequestParams requestParams = new RequestParams();
        requestParams.put("call_function", "get_abandoned_cart_details");
        requestParams.put("cart_id", String.valueOf(cartModel.getCardId()));
        requestParams.put("show", String.valueOf(25));
        requestParams.put("page", "1");
        if (task != null) {
            task.cancel(true);
        }
        // The connection id is taken when the request starts. setCartModel compares it with the
        // current connection to detect an account switch.
        this.selectedId = MainApp.getInstance().getCurrentConnection().id;
        task = new AsyncTask<RequestParams, Void, ApiResponse>() {

            @Override
            protected ApiResponse doInBackground(RequestParams... params) {
                ModuleConnector moduleConnector = new ModuleConnector();
                moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
                moduleConnector.setParams(params[0]);
                return moduleConnector.execute();
            }

            @Override
            protected void onCancelled() {
                // refresh replaces task before the old task's onCancelled runs. This check stops a
                // superseded task from hiding the progress and showing the empty view while the
                // newer request is still loading.
                if (task != this) {
                    return;
                }
                view.hideProgress();
                view.showEmptyView();
            }

            protected void onPreExecute() {
                // Blanks the fields, resets product pagination and hides the contact rows, so the
                // previous cart's data is not shown while loading.
                load();
                view.showProgress();
            }

            @Override
            protected void onPostExecute(ApiResponse r) {
                view.hideProgress();
                if (r == null) {
                    view.showEmptyView();
                    return;
                }
                if (r.hasError()) {
                    view.showToast2(ErrorHandler.getInstance().getMessage(r.errorCode));
                    view.showEmptyView();
                } else if (r.json != null) {
                    view.hideEmptyView();
                    // The order matters: parseCartInfo replaces cartModel before showCart reads
                    // it, and products are parsed last so showProducts gets the updated cart.
                    parseCartInfo(r.json);
                    showCart();
                    parseProducts(r.json);
                } else {
                    view.showEmptyView();
                }
            }
        };
        task.execute(requestParams);
    }

    void callPhone() {
        ((AbandonedCartDetailsView) view).showMessage(cartModel.getPhone());
    }

    void emailCustomer() {
        ((AbandonedCartDetailsView) view).sendEmail(cartModel.getEmail());
    }

    private void parseCartInfo(JSONObject result) {
        JSONObject cartInfo = null;
        try {
            cartInfo = result.getJSONObject("cart_info");
            // optInt yields 0 when "id_customer" is missing; a missing "cart_info" object is
            // logged and leaves cartModel unchanged.
            customerId = cartInfo.optInt("id_customer");

        } catch (JSONException e) {
            Timber.e(e);
        }

        Gson jsonMapper = new Gson();
        if (cartInfo != null) {
            // Gson builds a new model from the JSON, so fields absent from the response become
            // null. Only the presenter's copy is replaced; the fragment keeps the model it was
            // given.
            cartModel = jsonMapper.fromJson(cartInfo.toString(), AbandonedCartModel.class);
        }
    }

    // Reloads only when another cart is set or the current account has changed
    void setCartModel(AbandonedCartModel cartModel) {
        AbandonedCartModel oldModel = this.cartModel;
        this.cartModel = cartModel;

        // Carts are matched by getCardId. For example, if old and new both have card id 7 and the
        // connection has not changed, no request is made. A card id of 8 instead shows the summary
        // at once and then refreshes.
        if (oldModel != null && oldModel.getCardId() == this.cartModel.getCardId()) {
            if (selectedId != MainApp.getInstance().getCurrentConnection().id) {
                refresh();
            }
        } else {
            showSummary();
            refresh();
        }
    }

    /**
     * A missing "cart_products" array still produces a call with an empty list. Each bad entry is
     * logged and skipped, and the rest are kept. The count comes from "cart_products_count", or 0
     * if that key is absent.
     */
    private void parseProducts(JSONObject jsonObject) {
        JSONArray productsArray = null;
        try {
            productsArray = jsonObject.getJSONArray("cart_products");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Gson jsonMapper = new Gson();
        List<ProductModel> list = new ArrayList<>();

        if (productsArray != null) {
            int productCount = productsArray.length();
            for (int j = 0; j < productCount; j++) {
                try {
                    JSONObject jobj = productsArray.getJSONObject(j);
                    ProductModel item = jsonMapper.fromJson(jobj.toString(), ProductModel.class);

                    if (item != null) {
                        list.add(item);
                    }
                } catch (JSONException | NumberFormatException | JsonSyntaxException e) {
                    Timber.e(e);
                }
            }
        }
        ((AbandonedCartDetailsView) view).showProducts(list, jsonObject.optInt("cart_products_count"));
    }
}
