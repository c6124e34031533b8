/*
 * Shows a customer's orders in a RecyclerView and fetches more pages as the user scrolls down.
 * bindItem reads the order array and the total count from a JSON response. It converts each entry
 * to an OrderModel with Gson, tags it with the customer's name and appends it to the orders list
 * the adapter displays. The scroll listener calls loadNextPage when the end of the list is near
 * and the total count says more orders exist. loadNextPage runs OrdersLoadTask in the background,
 * and OrdersLoadTask passes a non-null result to setItem. setCustomer must be called before any
 * page load, because the request reads the customer's id.
 */
package com.tordabex.customers.details.tabs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.base.ObjectDetailFragment;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.orders.OrderModel;
import com.tordabex.orders.list.OrdersAdapter;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.Logger;

import java.util.ArrayList;

import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerOrdersTab extends ObjectDetailFragment {

    /**
     * The last page requested; it starts at 1, so the first load triggered by scrolling asks for
     * page 2.
     */
    int page = 1;
    OrdersAdapter ordersAdapter;
    ArrayList<OrderModel> orders;
    OrdersLoadTask ordersTask;
    /**
     * The total order count from c_orders_count; paging stops once the list holds this many items.
     */
    private int totalOrders;
    LinearLayoutManager layoutManager;
    /**
     * The item count recorded when the last load landed; a larger count means a new page has
     * arrived.
     */
    private int previousTotal = 0;
    /**
     * True while a page is in flight; it starts true so that nothing loads until the first items
     * arrive.
     */
    private boolean loading = true;
    /**
     * How close, in rows, the last visible item may get to the end before the next page is
     * requested.
     */
    private int visibleThreshold = 5;
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private CustomerModel customer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getParentFragment() instanceof CustomerDetailsFragment){
            ((CustomerDetailsFragment)getParentFragment()).ordersTab = this;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.items_tab_fragment, container, false);

        final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        headerView = (TextView) rootView.findViewById(R.id.empty_view);
        orders = new ArrayList<>();
        ordersAdapter = new OrdersAdapter(activity, orders, true);

        recyclerView.setAdapter(ordersAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // Clears the in-flight flag once the item count grows past the recorded total.
                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                            Logger.log("Last Item Wow !");
                        }
                    }
                    // Example: 25 items with 8 visible and the first visible at 13 gives 25 - 8 =
                    // 17 <= 13 + 5 = 18, so a load starts if totalOrders is above 25.
                    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                        if (totalOrders > totalItemCount) {
                            Logger.log("end called");
                            loadNextPage();
                            loading = true;
                        }
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Returns the paging state to its starting values, empties the adapter and hides the
     * empty-state header.
     */
    public void reset() {
        page = 1;
        loading = true;
        previousTotal = 0;
        if (ordersAdapter != null) {
            ordersAdapter.clearOrders();
        }
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }


    public void loadNextPage() {
        // Without a current connection, an error is shown and the paging state is left unchanged.
        if (MainApp.getInstance().getCurrentConnection() == null) {
            new ErrorHandler(context, activity).showError(1555561);
            return;
        }
        // Returns early while an earlier task has not finished, but only once past the first page.
        if (ordersTask != null && ordersTask.getStatus() != AsyncTask.Status.FINISHED && page > 1)
            return;
        // page is advanced before the request is sent; onPostExecute steps it back if the response
        // is null.
        page++;
        RequestParams params = new RequestParams();
        params.put("call_function", "get_customers_info");
        params.put("user_id", customer.getId_customer());
        // Requests 25 orders per page.
        params.put("show", String.valueOf(25));
        params.put("page", String.valueOf(page));
        params.put("only_items", "1");
        ordersTask = new OrdersLoadTask();
        ordersTask.execute(params);
    }

    /**
     * Passes the order on only when the adapter already has rows; otherwise the call has no
     * effect.
     */
    public void addOrder(OrderModel order){
        if(ordersAdapter != null && ordersAdapter.getItemCount() > 0){
            ordersAdapter.updateOrder(order);
        }
    }

    private class OrdersLoadTask extends AsyncTask<RequestParams, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            // Appends a null entry as a placeholder row while a later page loads; onPostExecute
            // removes it.
            if (orders.size() > 0 && page > 1) {
                orders.add(null);
                ordersAdapter.notifyItemInserted(orders.size() - 1);
            }
        }

        @Override
        protected JSONObject doInBackground(RequestParams... params) {
            ModuleConnector connector = new ModuleConnector();
            connector.setActivity(activity);
            connector.setModule(MainApp.getInstance().getCurrentConnection());
            connector.setParams(params[0]);
            connector.setShowErrorDialog(true);
            // Runs off the UI thread; the connector's json field, null included, is what
            // onPostExecute receives.
            return connector.execute().json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Removes the trailing null placeholder added in onPreExecute, if it is still the last
            // entry.
            if (orders.size() > 0 && page > 1) {
                if (orders.get(orders.size() - 1) == null) {
                    orders.remove(orders.size() - 1);
                    ordersAdapter.notifyItemRemoved(orders.size());
                }
            }
            // A failed load steps page back and reopens paging at the current size, so the next
            // scroll can retry the same page.
            if (result == null) {
                page--;
                previousTotal = orders.size();
                loading = false;
            }
            // The result is applied only while the fragment is still attached to an activity.
            if (getActivity() != null) {
                if (result != null) {
                    setItem(result);
                }
            }
        }
    }

    @Override
    protected void bindItem(Object info) {
        JSONArray jOrders = null;
        if(((JSONObject)info).has("customer_orders")){
            try {
                jOrders = ((JSONObject) info).getJSONArray("customer_orders");
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        // optInt returns 0 when the key is missing, which keeps the scroll listener from
        // requesting more pages.
        totalOrders = ((JSONObject) info).optInt("c_orders_count");

        // A missing or unreadable order array shows the empty-state header and stops the bind
        // here.
        if (jOrders == null) {
            setHeaderVisible(true);
            return;
        }
        String customerName = "";

        // If user_info or either name field is missing, the exception is printed and customerName
        // keeps its initial value.
        try {
            JSONObject customerData = ((JSONObject)info).getJSONObject("user_info");
            customerName = customerData.getString("firstname") + " " + customerData.getString("lastname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jOrders.length() > 0) {
            setHeaderVisible(false);
            Gson parser = new Gson();
            // Entries are appended to the existing list, so successive pages accumulate; an entry
            // that cannot be read is logged and skipped.
            for (int i = 0; i < jOrders.length(); i++) {
                try {
                    OrderModel order = parser.fromJson(jOrders.getJSONObject(i).toString(),OrderModel.class);
                    order.setCustomer(customerName);
                    orders.add(order);
                } catch (JSONException e) {
                    Timber.e(e);
                }
            }
            if (orders != null) {
                ordersAdapter.setOrders(orders);
            }
        } else {
            setHeaderVisible(true);
        }

    }

    public void setCustomer(CustomerModel customer) {
        this.customer = customer;
    }
}
