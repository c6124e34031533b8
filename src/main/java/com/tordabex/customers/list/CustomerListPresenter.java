/*
 * Loads customers page by page, 25 per request, from the store module on a background AsyncTask,
 * and feeds them into the list the adapter reads. Each ordinary load builds a new request from the
 * current connection's filters, the search text, the date range and the saved sort, then moves the
 * page counter forward by one. Beyond the first page it shows a null placeholder row, which is
 * dropped when the answer arrives. A push event instead reloads, in one request, everything loaded
 * so far plus one page, reusing the last request and clearing the list only once the answer is in.
 * A failed request rolls the page counter back, so the same page is asked for again.
 */
package com.tordabex.customers.list;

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
import com.tordabex.events.ConnectionData;
import com.tordabex.ui.base.BasePresenter;
import com.tordabex.ui.base.BaseView;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.SettingsHelper;
import com.tordabex.utils.StringUtils;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.sorting.SortItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

public class CustomerListPresenter extends BasePresenter {

    /**
     * Created on the first getCustomers call and shared by reference with the adapter.
     */
    private List<CustomerModel> customers;
    /**
     * Kept between loads so reloadFromEvent can rewrite its show and page entries and send it
     * again.
     */
    private RequestParams request;
    /**
     * True while an event reload is pending or in flight: load then skips building a request, and
     * onPreExecute skips every UI change.
     */
    private boolean reloadFromStart;

    CustomerListPresenter(BaseView view) {
        super(view);
    }

    public List<CustomerModel> getCustomers() {
        if (customers == null) {
            customers = new ArrayList<>();
        }
        return customers;
    }

    /**
     * Empties the count, the list and the screen together, so the adapter never draws rows that
     * are gone.
     */
    @Override
    public void reset() {
        ((CustomerListView) view).setCustomersCount("0");
        customers.clear();
        view.refreshList();
    }

    @Override
    public void load() {
        // Nothing new starts while isLoading reports a pending request, so repeated
        // triggers don't send duplicate pages.
        if (isLoading()) {
            return;
        }

        // A status filter of "-1" with the orders flag at 0 is treated as unset. It is reset to
        // all statuses, with orders only, and the user is told.
        if (MainApp.getInstance().getCurrentConnection().orderStatuses.equals("-1")
                && MainApp.getInstance().getCurrentConnection().withOrdersOnly == 0) {
            MainApp.getInstance().getCurrentConnection().orderStatuses = "";
            MainApp.getInstance().getCurrentConnection().allStatuses = 1;
            MainApp.getInstance().getCurrentConnection().withOrdersOnly = 1;
            view.showMessage(MainApp.getInstance().getResources().getString(R.string.the_default_value_is_set));
        }

        // An event reload reuses the request that reloadFromEvent has already rewritten.
        if (!reloadFromStart) {
            withOrdersOnly = MainApp.getInstance().getCurrentConnection().withOrdersOnly == 1;
            ascendingSort = MainApp.getInstance().getCurrentConnection().allStatuses == 1;

            request = new RequestParams();
            request.put("call_function", "get_customers");
            // The page size of 25 matches the multiplier used in reloadFromEvent.
            request.put("show", String.valueOf(25));
            request.put("customers_from", dateFrom);
            request.put("customers_to", dateTo);
            // Statuses are sent only when isModuleSupported(5011) reports true; the current
            // screen's value wins over the connection's saved statuses.
            if (ModuleUpdateChecker.getInstance().isModuleSupported(5011)) {
                if (MainApp.getInstance().getCurrentScreen() != null) {
                    statuses = MainApp.getInstance().getCurrentScreen();
                } else {
                    statuses = MainApp.getInstance().getCurrentConnection().orderStatuses;
                }
                request.put("statuses", statuses);
            }
            if (searchQuery != null && searchQuery.length() > 0) {
                request.put("search_val", searchQuery);
            }
            request.put("cust_with_orders", (withOrdersOnly) ? "1" : "0");
            // The sort is loaded once, and a saved default is used when none is stored.
            if (sortItem == null) {
                loadSortPreference();
            }
            request.put("sort_by", sortItem.getItemId());
            // A selected sort item means ascending order; otherwise the order is descending.
            if (sortItem.isSelected()) {
                request.put("order_by", "asc");
            } else {
                request.put("order_by", "desc");
            }
            // The counter advances before the call and rollBackFailedLoad takes it back on
            // failure; e.g. after page 2 has loaded, this request asks for page 3.
            page = page + 1;
            request.put("page", String.valueOf(page));
        }
        // A new task is built for each load because an AsyncTask can be executed only once.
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
                // ignoreCancel suppresses exactly one cancellation and is then cleared.
                if (!ignoreCancel) {
                    loadingState.reset();
                    loadingState.onLoadFailed();
                } else {
                    ignoreCancel = false;
                }
            }

            @Override
            protected void onPreExecute() {
                // An event reload keeps the current rows on screen with no spinner or placeholder.
                if (reloadFromStart) {
                    return;
                }
                view.showProgress();
                if (page == 1) {
                    view.prepareFirstPage();
                }
                view.hideEmptyView();
                // The null row is drawn by the adapter as a spinner, and only when rows already
                // exist and a later page is coming.
                if (customers.size() > 0 && page > 1) {
                    customers.add(null);
                    view.onItemAdded();
                }
            }

            @Override
            protected void onPostExecute(final ApiResponse response) {
                view.hideProgress();
                // A missing response is treated as a failed load; an error response instead shows
                // its message and the empty view.
                if (response == null) {
                    rollBackFailedLoad();
                    loadingState.onLoadFailed();
                    return;
                }
                if (response.hasError()) {
                    rollBackFailedLoad();
                    view.showMessage(ErrorHandler.getInstance().getMessage(response.errorCode));
                    view.showEmptyView();
                    return;
                }
                // The list is cleared only now, so the old rows stay visible until the replacement
                // arrives; this path leaves the count as it was.
                if (reloadFromStart) {
                    reloadFromStart = false;
                    customers.clear();
                    view.refreshList();
                    appendCustomers(response.json);
                    if (customers.isEmpty()) {
                        view.showEmptyView();
                    }
                } else {
                    // Results are dropped after a cancel, or when the fragment has no activity or
                    // is inactive. The cast requires the view to be a CustomerListFragment.
                    if (isCancelled() || ((CustomerListFragment) view).getActivity() == null) {
                        return;
                    }
                    if (!view.isActive()) {
                        return;
                    }
                    // Takes out the placeholder added in onPreExecute, if it is still the last
                    // row.
                    if (customers.size() > 0 && page > 1) {
                        if (customers.get(customers.size() - 1) == null) {
                            customers.remove(customers.size() - 1);
                            view.notifyItemRemoved();
                        }
                    }
                    loadingState.onLoadSucceeded();
                    appendCustomers(response.json);
                    updateCustomersCount(response.json);
                }
            }
        };
        loadTask.execute(request);
    }

    @Override
    public void initSortOptions() {
        Resources resources = MainApp.getInstance().getResources();
        // The second argument of each item is the key sent as sort_by.
        sortOptions.add(new SortItem(resources.getString(R.string.str_customer_id), "id"));
        sortOptions.add(new SortItem(resources.getString(R.string.customer_name), "name"));
        sortOptions.add(new SortItem(resources.getString(R.string.orders_quantity), "qty"));
    }

    @Override
    public void loadSortPreference() {
        // With no connection, sortItem is left as it was.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            return;
        }
        PreferenceController helper = new PreferenceController(MainApp.getInstance());
        // Stored under "customersFragment"; a customer id sort is saved there when nothing is
        // stored.
        sortItem = helper.loadSorting("customersFragment");
        if (sortItem == null) {
            sortItem = new SortItem(MainApp.getInstance().getResources().getString(
                    R.string.str_customer_id), "id");
            helper.saveSorting("customersFragment", sortItem);
        }
    }

    /**
     * A null response or an empty customers array shows the empty view only on page 1, so a short
     * later page leaves the list as it is.
     */
    private void appendCustomers(JSONObject object) {
        if (object == null) {
            if (page == 1) {
                view.showEmptyView();
            }
            return;
        }
        JSONArray jOfCustomers = object.optJSONArray("customers");
        if (jOfCustomers != null && jOfCustomers.length() > 0) {
            Gson mapper = new Gson();
            for (int i = 0; i < jOfCustomers.length(); i++) {
                CustomerModel customer;
                try {
                    JSONObject object1 = jOfCustomers.getJSONObject(i);
                    customer = mapper.fromJson(object1.toString(), CustomerModel.class);
                    // Entries with a missing or empty id_customer are skipped; a JSONException is
                    // logged and only that entry is lost.
                    if (!TextUtils.isEmpty(customer.getId_customer())) {
                        this.customers.add(customer);
                    }
                    // The list is redrawn after each parsed entry, not once at the end.
                    view.refreshList();
                } catch (JSONException e) {
                    Timber.e(e);
                }
            }
            // In two-pane mode each page with customers lets the fragment open the selected or
            // first customer.
            if (MainApp.getInstance().isTwoPane()) {
                view.reloadIfNotEmpty();
            }
        } else if (page == 1) {
            view.showEmptyView();
        }
    }

    /**
     * Undoes what a failed request set up: an event reload ends, the page it or a normal load
     * advanced is given back, and the footer placeholder is dropped.
     */
    private void rollBackFailedLoad() {
        reloadFromStart = false;
        page = page - 1;
        removeProgressRow(customers);
    }

    private void updateCustomersCount(JSONObject object) {
        if (object == null) {
            return;
        }
        // A missing customers_count reads as "0".
        totalCount = StringUtils.toInt(object.optString("customers_count", "0"));
        ((CustomerListView) view).setCustomersCount(String.valueOf(totalCount));
    }

    /**
     * States 1, 3, 5, 7 and 9 ignore the event; any other state reloads. E.g. with pages 1 and 2
     * loaded, page becomes 3 and the reused request asks for 75 rows from page 1. One answer
     * refills the 50 shown rows plus the next 25, and the next ordinary load continues at page 4.
     */
    void reloadFromEvent(ConnectionData data) {
        switch (state) {
            case 1:
                break;
            case 3:
                break;
            case 5:
                break;
            case 7:
                break;
            case 9:
                break;
            default:
                reloadFromStart = true;
                page += 1;
                request.put("show", String.valueOf(page * 25));
                request.put("page", String.valueOf(1));
                load();
        }
    }
}
