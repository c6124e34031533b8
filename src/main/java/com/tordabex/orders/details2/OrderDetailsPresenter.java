/*
 * Loads an order's pickup product list from the current connection in an AsyncTask and pushes the
 * results into an OrderDetailsView. setOrder starts a refresh on the first order or when the order
 * id changes. Before the request, load resets the screen: customer name and id are set, the
 * product list is cleared, and barcode input and scanning are disabled. When the response arrives
 * the count and products are filled in, and inputs are re-enabled only when products came back. A
 * null response, an API error or missing JSON shows the empty view, and an API error also shows a
 * toast.
 */
package com.tordabex.orders.details2;

import android.os.AsyncTask;

import com.tordabex.MainApp;
import com.tordabex.connection.ApiResponse;
import com.tordabex.connection.ModuleConnector;
import com.tordabex.connection.RequestParams;
import com.tordabex.orders.OrderModel;
import com.tordabex.ui.detail.BaseDetailLoader;
import com.tordabex.ui.detail.DetailView;
import com.tordabex.utils.ErrorHandler;
import com.tordabex.utils.StringUtils;

import org.json.JSONArray;

public class OrderDetailsPresenter extends BaseDetailLoader {
    private OrderDetailsView detailsView;
    private OrderModel order;

    public OrderDetailsPresenter(DetailView view) {
        super(view);
        detailsView = (OrderDetailsView) view;
    }

    public void setOrder(OrderModel order) {
        OrderModel prevOrder = this.order;
        this.order = order;
        // Rebinding an order with the same id skips the reload; for example, previous id 5 and new
        // id 5 leaves the list as it is.
        if (null == prevOrder || prevOrder.getOrderId() != order.getOrderId()) {
            refresh();
        }
    }

    @Override
    public void load() {
        detailsView.setCustomerName(order.getCustomer());
        detailsView.setOrderIdText(order.getId_order());
        this.detailsView.disableBarcodeInput();
        this.detailsView.resetProducts();
        this.detailsView.clearBarcodeInput();
        this.detailsView.disableScanButton();
    }

    @Override
    public void refresh() {
        // With no current connection nothing is sent and load is not called, so the view keeps its
        // previous state.
        if (null == MainApp.getInstance().getCurrentConnection()) {
            return;
        }
        // A running request is cancelled before the task field is replaced; onCancelled then sees
        // task != this and leaves the view alone.
        if (null != task && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }

        RequestParams params = new RequestParams();
        params.put("call_function", "get_order_product_list_pickup");
        params.put("order_id", order.getId_order());

        task = new AsyncTask<RequestParams, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(RequestParams... params) {
                ModuleConnector connector = new ModuleConnector();
                connector.setModule((MainApp.getInstance()).getCurrentConnection());
                connector.setParams(params[0]);
                return connector.execute();
            }

            @Override
            protected void onCancelled() {
                if (task != this) {
                    return;
                }
                view.hideProgress();
                view.showEmptyView();
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the request, so old products and inputs are cleared
                // while the progress indicator shows.
                load();
                view.showProgress();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                view.hideProgress();
                if (null == response) {
                    view.showEmptyView();
                    return;
                }

                if (response.hasError()) {
                    ErrorHandler errorHandler = ErrorHandler.getInstance();
                    view.showToast2(errorHandler.getMessage(response.errorCode));
                    view.showEmptyView();
                    return;
                }
                if (null == response.json) {
                    view.showEmptyView();
                    return;
                }

                // The count comes from the trimmed "o_products_count" string via
                // StringUtils.toInt. A missing "order_products" array reaches setProducts as null.
                detailsView.setProductsCount(StringUtils.toInt(response.json.optString("o_products_count").trim()));
                JSONArray orders = response.json.optJSONArray("order_products");
                detailsView.setProducts(orders);
                // When the list is empty or missing, barcode input and scanning stay disabled from
                // load.
                if (orders != null && orders.length() > 0) {
                    detailsView.enableBarcodeInput();
                    detailsView.enableScanButton();
                }
            }
        }.execute(params);
    }
}
