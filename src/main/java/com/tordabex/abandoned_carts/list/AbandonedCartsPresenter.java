/*
 * Fetches pages of abandoned carts from the current store connection and keeps them in a list that
 * the fragment's adapter reads. load builds a request from the date range, search text and sort
 * choice, and runs it in a background task. On success it updates the count and total labels and
 * appends the parsed carts. The page counter steps forward before each request and back on failed
 * or dropped replies, so the next load asks for the same page again. A null entry added to the
 * list marks the loading row while a later page is fetched.
 */
package com.tordabex.abandoned_carts.list;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.google.gson.Gson;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.abandoned_carts.AbandonedCartModel;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.ui.base.BasePresenter;
import com.tordabex.sorting.SortItem;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

class AbandonedCartsPresenter extends BasePresenter {
    /**
     * Created on the first getCarts call and shared by reference with the adapter. reset and load
     * use it directly, so getCarts must have been called first.
     */
    private ArrayList<AbandonedCartModel> carts;

    AbandonedCartsPresenter(AbandonedCartsView view) {
        super(view);
    }

    ArrayList<AbandonedCartModel> getCarts() {
        if (carts == null) {
            carts = new ArrayList<>();
        }

        return carts;
    }

    /**
     * Zeroes the labels and empties the list; the page counter is not changed here.
     */
    @Override
    public void reset() {
        ((AbandonedCartsView) view).setCount("0");
        ((AbandonedCartsView) view).setTotal("0.00");
        carts.clear();
        view.refreshList();
    }

    @Override
    public void load() {
        // Does nothing while a request is already running.
        if (isLoading()) return;

        RequestParams params = new RequestParams();
        params.put("call_function", "get_abandoned_carts_list");
        // 25 carts per page.
        params.put("show", String.valueOf(25));
        params.put("carts_from", dateFrom);
        params.put("carts_to", dateTo);

        // An empty or missing search text sends no search parameter.
        if (searchQuery != null && searchQuery.length() > 0) {
            params.put("search_carts", searchQuery);
        }

        // The stored sort choice is fetched on the first load.
        if (sortItem == null) {
            loadSortPreference();
        }

        params.put("sort_by", sortItem.getItemId());
        // A selected sort item means ascending order; otherwise descending.
        if (sortItem.isSelected()) {
            params.put("order_by", "asc");
        } else {
            params.put("order_by", "desc");
        }

        // Example: after page 2 has loaded, this asks for page 3, and a failed reply puts the
        // counter back to 2.
        page++;

        params.put("page", String.valueOf(page));

        loadTask = new AsyncTask<RequestParams, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(RequestParams... params) {
                ModuleConnector connector = new ModuleConnector();
                connector.setModule(MainApp.getInstance().getCurrentConnection());
                connector.setParams(params[0]);

                return connector.execute();
            }

            @Override
            protected void onCancelled() {
                // When ignoreCancel is set, the UI is left as it is and the flag is cleared, so
                // the flag covers one cancellation only.
                if (!ignoreCancel) {
                    view.hideProgress();
                    view.showEmptyView();
                } else {
                    ignoreCancel = false;
                }
            }

            @Override
            protected void onPreExecute() {
                view.hideRefreshing();
                // Only the first page shows the full-screen progress; later pages use the loading
                // row instead.
                if (page == 1) {
                    view.showProgress();
                }
                view.hideEmptyView();
                // Adds the null loading row that the adapter draws as a progress row. This is
                // skipped for page 1 or an empty list.
                if (carts.size() > 0 && page > 1) {
                    carts.add(null);
                    view.onItemAdded();
                }
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                view.hideProgress();

                // Each failure path steps the page back, drops the loading row and shows the empty
                // view. An error reply also shows the message mapped from its code.
                if (response == null) {
                    page--;
                    removeProgressRow(carts);
                    view.showEmptyView();
                    return;
                } else if (response.hasError()) {
                    page--;
                    removeProgressRow(carts);
                    view.showMessage(ErrorHandler.getInstance().getMessage(response.errorCode));
                    view.showEmptyView();
                    return;
                } else if (response.json == null) {
                    page--;
                    removeProgressRow(carts);
                    view.showEmptyView();
                    return;
                } else {
                    // The reply is applied only when the task was not cancelled and the fragment
                    // is attached and active. The view must be this fragment for the cast to work.
                    if (!isCancelled() && ((AbandonedCartsFragment) view).getActivity() != null && view.isActive()) {
                        if (carts.size() > 0 && page > 1) {
                            // The loading row is removed before the carts are added, so new carts
                            // follow the last real cart.
                            if (carts.get(carts.size() - 1) == null) {
                                carts.remove(carts.size() - 1);
                                view.notifyItemRemoved();
                            }
                        }

                        view.hideEmptyView();
                        updateCounts(response.json);
                        appendCarts(response.json);
                    } else {
                        // A dropped reply steps the page back so the same page is fetched on the
                        // next load.
                        page--;
                    }
                }
            }
        };

        loadTask.execute(new RequestParams[]{params});
    }

    @Override
    public void initSortOptions() {
        Resources resources = MainApp.getInstance().getResources();
        // Each option's key is sent as sort_by.
        sortOptions.add(new SortItem(resources.getString(R.string.strcln_cart_id), "id"));
        sortOptions.add(new SortItem(resources.getString(R.string.customer_name), "name"));
        sortOptions.add(new SortItem(resources.getString(R.string.cart_total), "total"));
        sortOptions.add(new SortItem(resources.getString(R.string.products_quantity), "qty"));
    }

    @Override
    public void loadSortPreference() {
        // Without a current connection, sortItem is left as it was.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }

        sortItem = getPreferences().loadSorting(sortKey);

        // With no stored choice for sortKey, cart id becomes the default and is saved.
        if (sortItem == null) {
            sortItem = new SortItem(MainApp.getInstance().getResources().getString(R.string.strcln_cart_id), "id");
            getPreferences().saveSorting(sortKey, sortItem);
        }
    }

    private void updateCounts(JSONObject response) {
        if (response == null) {
            return;
        }

        // A missing count gives "0", so totalCount is 0 and the view shows "0".
        totalCount = StringUtils.toInt(response.optString("abandoned_carts_count", "0"));
        ((AbandonedCartsView)view).setCount(response.optString("abandoned_carts_count","0"));
        ((AbandonedCartsView)view).setTotal(response.optString("abandoned_carts_total", "0.00"));
    }

    private void appendCarts(JSONObject response) {
        if (response == null && page == 1) {
            view.showEmptyView();
            return;
        }
        JSONArray abandonedCarts = response.optJSONArray("abandoned_carts");
        // A missing or empty array adds nothing and does not refresh the list.
        if (abandonedCarts != null && abandonedCarts.length() > 0) {
            Gson mapper = new Gson();
            int count = abandonedCarts.length();
            for (int i = 0; i < count; i++) {
                try {
                    // Entries that fail to parse are logged and skipped, so the list may hold
                    // fewer carts than the page returned.
                    AbandonedCartModel prod = mapper.fromJson(abandonedCarts.getJSONObject(i).toString(), AbandonedCartModel.class);

                    carts.add(prod);

                } catch (JSONException e) {
                    Timber.e(e);
                }
            }
            view.refreshList();

            // In two-pane mode, the first cart is opened again after each page arrives.
            if (MainApp.getInstance().isTwoPane()) {
                view.reloadIfNotEmpty();
            }
        }

        // On the first page, only an empty array shows the empty view; a missing array does not.
        if (page == 1) {
            if (abandonedCarts != null && abandonedCarts.length() == 0) {
                view.showEmptyView();
            }
        }
    }
}
