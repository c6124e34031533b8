/*
 * Loads one customer's details on a background AsyncTask and pushes the results into a
 * CustomerDetailsView. Setting a customer starts a request when the customer id or the current
 * connection's session key has changed. Each refresh cancels a running task, resets the view
 * through load, and requests info with get_customers_info. The response then fills the orders and
 * addresses pages and the header. The presenter keeps the customer model and updates it from the
 * response's user_info.
 */
package com.tordabex.customers.details;

import android.os.AsyncTask;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.customers.list.CustomerModel;
import com.tordabex.ui.detail.BaseDetailLoader;
import com.tordabex.ui.detail.DetailView;
import com.tordabex.utils.ErrorHandler;

import org.json.JSONObject;

class CustomerDetailsPresenter extends BaseDetailLoader {

    /**
     * The customer being shown; refresh and emailCustomer expect it to have been set.
     */
    private CustomerModel customer;

    CustomerDetailsPresenter(DetailView view) {
        super(view);
    }

    void setCustomer(CustomerModel customer) {
        CustomerModel oldCustomer = this.customer;
        this.customer = customer;
        // A refresh runs the first time a customer is set, or when the id differs; setting id "42"
        // again leads to no request unless the session changed.
        if (oldCustomer == null || !oldCustomer.getId_customer().equals(customer.getId_customer()))
            refresh(); //Force refresh on new item
        // cachedSession is the session key recorded by the last refresh, so switching connections
        // reloads the same customer.
        if (cachedSession != MainApp.getInstance().getCurrentConnection().sessionKey)
            refresh(); //Force refresh if the current connection has changed
    }

    /**
     * Puts the view in its loading state: the placeholder total "-.--", a hidden email row, and
     * emptied tab pages.
     */
    @Override
    public void load() {
        ((CustomerDetailsView) view).setTotal("-.--");
        ((CustomerDetailsView) view).setEmail("");
        ((CustomerDetailsView) view).hideEmail();
        ((CustomerDetailsView) view).reloadOrders();
        ((CustomerDetailsView) view).reloadSummary();
        ((CustomerDetailsView) view).reloadAddresses();
        ((CustomerDetailsView) view).clearMoreAddresses();
        ((CustomerDetailsView) view).reloadAddresses();
    }

    @Override
    public void refresh() {
        // Only one request is in flight at a time; a running older task is cancelled before the
        // new one replaces it.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
        cachedSession = MainApp.getInstance().getCurrentConnection().sessionKey;
        final RequestParams params = new RequestParams();
        params.put("call_function", "get_customers_info");
        params.put("user_id", customer.getId_customer());
        // Id "-1" marks an unregistered customer, so the email is sent as well to identify them.
        if (customer.getId_customer().equals("-1")) {
            params.put("email", customer.getEmail());
        }
        // Asks for the first page with 25 entries.
        params.put("show", String.valueOf(25));
        params.put("page", "1");
        task = new AsyncTask<RequestParams, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(RequestParams... p) {
                ModuleConnector moduleConnector = new ModuleConnector();
                moduleConnector.setModule(MainApp.getInstance().getCurrentConnection());
                moduleConnector.setParams(p[0]);
                return moduleConnector.execute();
            }

            @Override
            protected void onCancelled() {
                // A cancelled task that has already been replaced by a newer one leaves the view
                // alone, so it does not hide the new task's progress.
                if (task != this) return;
                view.hideProgress();
                view.showEmptyView();
            }

            // On the UI thread, before the request, the header is filled from the local model, the
            // view is reset, and progress is shown.
            @Override
            protected void onPreExecute() {
                ((CustomerDetailsView) view).setName(customer.getName());
                ((CustomerDetailsView) view).setIdText(customer.getId_customer().equals("-1")?
                        MainApp.getInstance().getResources().getString(R.string.not_registered) : customer.getId_customer());
                ((CustomerDetailsView) view).setDate(customer.getDate_add());
                ((CustomerDetailsView) view).setDate(customer.getDate_add());
                load();
                view.showProgress();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                view.hideProgress();
                // A missing response, an API error (also shown as a toast) or a body without JSON
                // each end in the empty view; only a JSON body gets bound.
                if (response == null) {
                    view.showEmptyView();
                } else if (response.hasError()) {
                    view.showToast2(ErrorHandler.getInstance().getMessage(response.errorCode));
                    view.showEmptyView();
                } else if (response.json == null) {
                    view.showEmptyView();
                } else {
                    view.hideEmptyView();
                    bindCustomerInfo(response.json);
                }
            }

        };
        task.execute(params);
    }

    private void bindCustomerInfo(JSONObject response) {
        ((CustomerDetailsView) view).showOrders(response);
        ((CustomerDetailsView) view).bindAddresses(response);

        // user_info is optional; without it the header keeps the model's current values.
        JSONObject info = response.optJSONObject("user_info");
        if (info != null) {
        // optString gives "" for missing keys, so firstname "Ann" without lastname yields "Ann ".
        customer.setFull_name(info.optString("firstname") + " " + info.optString("lastname"));
        customer.setDate_add(info.optString("date_add"));
        customer.setEmail(info.optString("email"));
        }

        ((CustomerDetailsView) view).setName(customer.getName());
        ((CustomerDetailsView) view).setDate(customer.getDate_add());
        ((CustomerDetailsView) view).setEmail(customer.getEmail());

        ((CustomerDetailsView) view).setTotal(response.optString("sum_ords"));
        ((CustomerDetailsView) view).showEmail();
    }

    /**
     * Uses the model's email, which bindCustomerInfo may have replaced with the one from the
     * server.
     */
    void emailCustomer() {
        ((CustomerDetailsView) view).sendEmail(customer.getEmail());
    }
}
