/*
 * Fetches pages of 25 orders from the store module on a background AsyncTask and appends them to
 * the list it shares with the adapter, telling the view what changed. load builds each request
 * from the date range, search text, sort choice and status filter. It advances page before each
 * request and steps it back when the request fails. While a later page loads, a null entry at the
 * end stands for the progress row and is removed when the response arrives. Push events reuse the
 * last request through onOrderEvent: a new order reloads everything loaded so far, and other
 * events reload one order and update its row.
 */
package com.tordabex.orders.list;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.ModuleUpdateChecker;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.orders.OrderModel;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.sorting.SortItem;
import com.tordabex.ui.base.BasePresenter;
import com.tordabex.ui.base.BaseView;
import com.tordabex.events.ConnectionData;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Loads orders page by page into orders, the list getOrders returns and the adapter shows. A
 * trailing null in orders is the progress row.
 */
class OrdersPresenter extends BasePresenter {

    /**
     * Built by load for each page and reused by onOrderEvent, which edits it before a refresh.
     */
    private RequestParams requestParams;
    /**
     * True while a push-triggered reload runs. During that reload, load does not rebuild
     * requestParams or advance page.
     */
    private boolean updatingStatus;
    /**
     * Within such a reload, marks that only one order's status is being fetched.
     */
    private boolean singleOrderUpdate;
    private List<OrderModel> orders;
    private OrdersView view;

    OrdersPresenter(BaseView view) {
        super(view);
        this.updatingStatus = false;
        this.singleOrderUpdate = false;
        this.view = (OrdersView) view;
    }

    @Override
    public void load() {
        // Returns at once while isLoading reports a running load, so one load runs at a time.
        if (isLoading()) return;

        // load needs a current connection, which is read here without a null check.
        optionEnabled = MainApp.getInstance().getCurrentConnection().option == 1;
        secondOptionEnabled = MainApp.getInstance().getCurrentConnection().secondOption == 1;

        // A status filter from the current screen takes precedence over the connection's saved
        // order statuses.
        if (MainApp.getInstance().getCurrentScreen() != null) {
            statuses = MainApp.getInstance().getCurrentScreen();
        } else {
            statuses = MainApp.getInstance().getCurrentConnection().orderStatuses;
        }

        // With the filter "-1", nothing is requested; the empty view and the filter hint are shown
        // instead.
        if (statuses.equals("-1")) {
            view.showEmptyView();
            view.showMessage(MainApp.getInstance().getString(R.string.choose_some_criteria_in_filter));
            return;
        }

        if (!updatingStatus) {
            requestParams = new RequestParams();
            // page moves forward before the request, for example from 1 to 2 after the first page.
            // Each page asks for 25 orders.
            page++;
            requestParams.put("page", String.valueOf(page));
            requestParams.put("show", String.valueOf(25));
            requestParams.put("call_function", "get_orders");

            requestParams.put("orders_from", dateFrom);
            requestParams.put("orders_to", dateTo);

            if (searchQuery != null && (searchQuery.length() > 0)) {
                requestParams.put("search_order_id", searchQuery);
            }

            // A missing sort choice is loaded from preferences, which also stores the order id
            // default.
            if (sortItem == null) loadSortPreference();
            if (sortItem == null) loadSortPreference();
            requestParams.put("sort_by", sortItem.getItemId());
            // A selected sort item sorts in ascending order; any other sorts in descending order.
            if (sortItem.isSelected())
                requestParams.put("order_by", "asc");
            else
                requestParams.put("order_by", "desc");

            // statuses is read again by the same rule. An empty string sends no status filter at
            // all.
            if (MainApp.getInstance().getCurrentScreen() != null)
                statuses = MainApp.getInstance().getCurrentScreen();
            else
                statuses = MainApp.getInstance().getCurrentConnection().orderStatuses;

            if (!statuses.isEmpty()) requestParams.put("statuses", statuses);
        }

        loadTask = new AsyncTask<RequestParams, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(RequestParams... params) {
                // Runs on the background thread with the request built above or, during an update,
                // with the one onOrderEvent edited.
                ModuleConnector connector = new ModuleConnector();
                connector.setModule(MainApp.getInstance().getCurrentConnection());
                connector.setParams(params[0]);
                return connector.execute();
            }

            @Override
            protected void onCancelled() {
                // A cancel flagged by ignoreCancel is swallowed once and the flag is cleared. Any
                // other cancel resets the loading state and reports a failure.
                if (!ignoreCancel) {
                    loadingState.reset();
                    loadingState.onLoadFailed();
                } else
                    ignoreCancel = false;
            }

            @Override
            protected void onPreExecute() {
                // Push-triggered reloads leave the list UI alone, so no spinner and no progress
                // row appear.
                if (updatingStatus) return;
                view.hideRefreshing();
                if (page == 1) view.prepareFirstPage();
                view.showProgress();

                // A progress row is added only when a later page continues a list that already has
                // entries.
                if (orders.size() > 0 && page > 1) {
                    orders.add(null);
                    view.onItemAdded();
                }
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                view.hideProgress();
                // The trailing progress row goes first, whatever the outcome.
                removeProgressRow(orders);

                // A failed page load gives its page number back, so the same page is asked for
                // again.
                if (!updatingStatus && (response == null || response.hasError() || response.json == null)) {
                    // For example, a failed request for page 3 sets page back to 2, and the next
                    // load asks for page 3 again.
                    page--;
                }

                if (response == null) {
                    loadingState.onLoadFailed();
                    return;
                }

                // A server error shows the mapped message and also ends any push-triggered update.
                if (response.hasError()) {
                    loadingState.showError(ErrorHandler.getInstance().getMessage(response.errorCode));
                    loadingState.onLoadFailed();
                    updatingStatus = false;
                    singleOrderUpdate = false;
                    return;
                }

                if (response.json == null) {
                    loadingState.onLoadFailed();
                    return;
                }
                // Push-triggered reloads neither update the counts nor go through the cancel and
                // activity checks below.
                if (updatingStatus) {
                    updatingStatus = false;
                    if (singleOrderUpdate) {
                        singleOrderUpdate = false;
                        // Only the first returned order is used. Its status code and text are
                        // copied into every loaded row with the same id, and each of those rows is
                        // redrawn.
                        JSONArray ordersData = response.json.optJSONArray("orders");
                        if (ordersData.length() == 0) {
                            return;
                        }
                        JSONObject json_order = ordersData.optJSONObject(0);
                        int idOrder = json_order.optInt("id_order");
                        int size = orders.size();
                        for (int i = 0; i < size; i++) {
                            if (orders.get(i).getOrderId() == idOrder) {
                                orders.get(i).setStatus_code(json_order.optString("status_code"));
                                orders.get(i).setOrd_status(json_order.optString("ord_status"));
                                view.refreshItem(i);
                            }
                        }
                    } else {
                        // A new-order refresh asked for every loaded order again from page 0, so
                        // orders is cleared before it is refilled.
                        orders.clear();
                        parseOrders(response.json);
                    }

                    return;
                }

                // Results are dropped when the task is cancelled or the fragment is detached. The
                // cast requires view to be an OrdersFragment.
                if (!isCancelled() && ((OrdersFragment) view).getActivity() != null) {
                    if (view.isActive()) {
                        loadingState.onLoadSucceeded();

                        updateCounts(response.json);
                        // Counts and totals come from the same response, and then the page's
                        // orders are appended.
                        parseOrders(response.json);
                    }
                }
            }
        }.execute(requestParams);
    }

    @Override
    public void initSortOptions() {
        Resources res = MainApp.getInstance().getResources();
        // The second argument of each SortItem is the sort_by value that load sends: id, name,
        // total or qty.
        sortOptions.add(new SortItem(res.getString(R.string.str_order_id), "id"));
        sortOptions.add(new SortItem(res.getString(R.string.customer_name), "name"));
        sortOptions.add(new SortItem(res.getString(R.string.str_total), "total"));
        sortOptions.add(new SortItem(res.getString(R.string.products_quantity), "qty"));
    }

    @Override
    public void loadSortPreference() {
        // Without a connection, sortItem is left as it is.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        PreferenceController pc = new PreferenceController(MainApp.getInstance());
        // Sorting is stored under the key "ordersFragment". When nothing is stored, sorting by
        // order id is saved so later loads read it back.
        sortItem = pc.loadSorting("ordersFragment");
        if (sortItem == null) {
            sortItem = new SortItem(MainApp.getInstance().getString(R.string.str_order_id), "id");
            pc.saveSorting("ordersFragment", sortItem);
        }
    }

    void searchOrders() {
        // Search needs module feature 5008. Without it, the view is asked to show the upgrade
        // dialog instead.
        if (!ModuleUpdateChecker.getInstance().isModuleSupported(5008)) {
            view.requestPermission();
            return;
        }
        if (TextUtils.isEmpty(searchQuery)) {
            view.showToast(R.string.search_orders_email_empty);
            return;
        }

        // The query is put in the view's search box and submitted, and then the list is refreshed.
        view.setSearchQuery(searchQuery);
        refresh();
    }

    /**
     * orders is assigned only here, so the list the adapter holds is always filled and cleared in
     * place.
     */
    public List<OrderModel> getOrders() {
        if (orders == null) {
            orders = new ArrayList<>();
        }
        return orders;
    }

    @Override
    public void reset() {
        // getOrders must have run first, because orders is null until then.
        orders.clear();
        view.refreshList();
        view.setOrdersCount("0");
        view.setTotalSum("0.00");
    }

    private void parseOrders(JSONObject json_o) {
        // A missing response body shows the empty view on the first page and is ignored on later
        // pages.
        if (json_o == null && page == 1) {
            view.showEmptyView();
            return;
        }
        if (json_o == null) return;

        JSONArray ordersData = json_o.optJSONArray("orders");
        if (ordersData != null) {
            if (ordersData.length() > 0) {
                OrderModel order;
                Gson mapper = new Gson();

                JSONObject jsonorder;
                for (int i = 0; i < ordersData.length(); i++) {
                    try {
                        // Each entry is mapped by Gson to an OrderModel and appended. An entry
                        // that is not a JSON object is logged and skipped.
                        jsonorder = ordersData.getJSONObject(i);
                        order = mapper.fromJson(jsonorder.toString(), OrderModel.class);
                        orders.add(order);
                    } catch (JSONException e) {
                        Timber.e(e);
                    }
                }
                view.refreshList();
                // On a tablet, the view then selects an order so the details pane is filled.
                if (MainApp.getInstance().isTwoPane()) {
                    view.reloadIfNotEmpty();
                }
            }
        }

        // An empty first page shows the empty view. An empty later page leaves the list as it is.
        if (page == 1 && (ordersData != null && ordersData.length() == 0))
            view.showEmptyView();
    }

    private void updateCounts(JSONObject json_o) {
        if (json_o == null)
            return;
        // totalCount keeps the number and the view gets the text. A missing count becomes 0 and a
        // missing total becomes 0.00.
        totalCount = StringUtils.toInt(json_o.optString("orders_count", "0"));
        view.setOrdersCount(json_o.optString("orders_count", "0"));
        view.setTotalSum(json_o.optString("orders_total", "0.00"));
    }

    void onOrderEvent(ConnectionData data) {
        // Events are ignored while state has one of these values or while a load is running.
        if (state == 1 || state == 3 || state == 5 || state == 7 || state == 9) {
            return;
        }
        if (isLoading()) return;
        // This must be set before load so that load reuses the current requestParams.
        updatingStatus = true;

        // For a new order, every loaded page is requested again as one page, and the result
        // replaces the list. After 2 pages, page becomes 3, show becomes 75 and the page parameter
        // becomes 0.
        if (data.storeUrl.equals("new_order")) {
            page++;
            requestParams.put("show", String.valueOf(page*25));
            requestParams.put("page", String.valueOf(0));
            load();
        } else {
            // For other events, storeTitle is compared with the id_order of each loaded order,
            // using a copy of the list and skipping the progress row. A match reloads just that
            // order by id.
            singleOrderUpdate = true;
            List<OrderModel> temp = new ArrayList<>();
            temp.addAll(orders);
            OrderModel orderId;
            int count = temp.size();
            for (int i = 0; i < count; i++) {
                if (temp.get(i) == null) continue;
                orderId = temp.get(i);
                if (orderId.getId_order().equals(data.storeTitle)) {
                    requestParams.put("search_order_id", data.storeTitle);
                    load();
                    return;
                }
            }
            // No loaded order matched, so both flags are cleared and nothing is requested.
            updatingStatus = false;
            singleOrderUpdate = false;
        }
    }

    /**
     * Every loaded row with the same id is replaced by the given object and redrawn. A null order
     * changes nothing.
     */
    public void updateOrder(OrderModel order) {
        int count = getOrders().size();
        for (int i = 0; i < count; i++) {
            if ((order != null) && (getOrders().get(i) != null) && (order.getOrderId() == getOrders().get(i).getOrderId())) {
                getOrders().set(i, order);
                view.refreshItem(i);
            }
        }
    }
}
